/*
 * Adapts isPremiumState to an RxJava Function so observePremium can map every billing state
 * through one shared instance; the result is true only for SkuDetailsLoaded.
 */
package com.alrefen.shared.image;

import io.reactivex.functions.Function;
import kotlin.jvm.internal.Intrinsics;

final class PremiumStateMapper implements Function<BillingState, Boolean> {
	
	public static final PremiumStateMapper instance = new PremiumStateMapper();
	
	private PremiumStateMapper() {
	}
	
	public final boolean isPremiumState(BillingState billingState) {
		Intrinsics.checkParameterIsNotNull(billingState, "it");
		return PremiumStateKt.isPremiumState(billingState);
	}
	
	@Override
	public Boolean apply(BillingState billingState) {
		return isPremiumState(billingState);
	}
}
