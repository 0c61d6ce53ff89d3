/*
 * Premium gate for swipeable aspect ratio switch changes: test rejects a null value, then ignores
 * it and returns BillingHelper's premium flag, so non-premium changes are dropped.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Predicate;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.BillingHelper;

final class SwipeableAspectRatioPremiumFilter<T> implements Predicate<Boolean> {
   public static final SwipeableAspectRatioPremiumFilter INSTANCE = new SwipeableAspectRatioPremiumFilter();

   @Override
   public final boolean test(Boolean it) {
      Intrinsics.checkParameterIsNotNull(it, "it");
      return BillingHelper.instance.isPremium2();
   }
}
