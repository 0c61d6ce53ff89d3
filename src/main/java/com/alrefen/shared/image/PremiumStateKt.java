/*
 * Turns the billing state into a boolean stream that is true exactly when the state is
 * SkuDetailsLoaded, meaning product details are loaded rather than that a purchase exists.
 * distinctUntilChanged drops repeats, so Connecting followed by Connected emits false once.
 */
package com.alrefen.shared.image;

import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

public final class PremiumStateKt {
	
	public static final boolean isPremiumState(BillingState $receiver) {
		Intrinsics.checkParameterIsNotNull($receiver, "receiver$0");
		return $receiver instanceof BillingState.SkuDetailsLoaded;
	}
	
	public static final Observable<Boolean> observePremium(BillingHelper $receiver) {
		Intrinsics.checkParameterIsNotNull($receiver, "receiver$0");
		Observable<Boolean> premium = $receiver.getState().map(PremiumStateMapper.instance).distinctUntilChanged();
		Intrinsics.checkExpressionValueIsNotNull(premium, "this.state.map { it.isRe\u2026 }.distinctUntilChanged()");
		return premium;
	}
}
