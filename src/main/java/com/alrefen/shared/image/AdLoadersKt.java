package com.alrefen.shared.image;

import android.annotation.SuppressLint;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import kotlin.jvm.internal.Intrinsics;

public final class AdLoadersKt {
	
	@SuppressLint({"MissingPermission"})
	public static final void loadBannerAd(AdView $receiver) {
		Intrinsics.checkParameterIsNotNull($receiver, "receiver$0");
		$receiver.loadAd(AdRequestHelper.instance.newAdRequest());
	}
	
	public static final void loadRewardedVideoAd(RewardedVideoAd $receiver) {
		Intrinsics.checkParameterIsNotNull($receiver, "receiver$0");
		$receiver.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequestHelper.instance.newAdRequest());
	}
	
	@SuppressLint({"MissingPermission"})
	public static final void loadInterstitialAd(InterstitialAd $receiver) {
		Intrinsics.checkParameterIsNotNull($receiver, "receiver$0");
		$receiver.loadAd(AdRequestHelper.instance.newAdRequest());
	}
}
