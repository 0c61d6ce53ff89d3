/*
 * Premium gate for no-crop scale switch changes: test rejects a null value, then ignores it and
 * passes it only while BillingHelper reports premium.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Predicate;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.BillingHelper;

final class NoCropScalePremiumFilter<T> implements Predicate<Boolean> {
   public static final NoCropScalePremiumFilter INSTANCE = new NoCropScalePremiumFilter();

   @Override
   public final boolean test(Boolean it) {
      Intrinsics.checkParameterIsNotNull(it, "it");
      return BillingHelper.instance.isPremium2();
   }
}
