/*
 * Starts loading banner, interstitial and rewarded video ads, each with a fresh default request
 * from AdRequestHelper. The banner and interstitial loads name no ad unit, so the unit must
 * already be set on the object. The rewarded load passes its unit id string directly.
 */
package com.alrefen.shared.image;

import android.annotation.SuppressLint;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import kotlin.jvm.internal.Intrinsics;

public final class AdLoadersKt {
	
	@SuppressLint({"MissingPermission"})
	public static final void loadBannerAd(AdView adView) {
		Intrinsics.checkParameterIsNotNull(adView, "receiver$0");
		adView.loadAd(AdRequestHelper.instance.newAdRequest());
	}
	
	public static final void loadRewardedVideoAd(RewardedVideoAd rewardedVideoAd) {
		Intrinsics.checkParameterIsNotNull(rewardedVideoAd, "receiver$0");
		rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequestHelper.instance.newAdRequest());
	}
	
	@SuppressLint({"MissingPermission"})
	public static final void loadInterstitialAd(InterstitialAd interstitialAd) {
		Intrinsics.checkParameterIsNotNull(interstitialAd, "receiver$0");
		interstitialAd.loadAd(AdRequestHelper.instance.newAdRequest());
	}
}
