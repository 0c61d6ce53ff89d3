/*
 * Premium gate for dark theme switch changes: after a null check it ignores the value and passes
 * it only while BillingHelper reports premium.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Predicate;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.BillingHelper;

final class DarkThemePremiumFilter<T> implements Predicate<Boolean> {
   public static final DarkThemePremiumFilter INSTANCE = new DarkThemePremiumFilter();

   @Override
   public final boolean test(Boolean it) {
      Intrinsics.checkParameterIsNotNull(it, "it");
      return BillingHelper.instance.isPremium2();
   }
}
