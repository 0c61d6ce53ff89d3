// Stand-in for Mobile Ads' RewardedVideoAd (the ads SDK is not served in a fitting form): the
// members the app's callers use. MobileAds hands out one that never fills.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    RewardedVideoAdListener getRewardedVideoAdListener();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest adRequest);

    void show();
}
