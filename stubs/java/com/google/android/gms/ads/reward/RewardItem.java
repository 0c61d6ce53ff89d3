// Stand-in for Mobile Ads' RewardItem (the ads SDK is not served in a fitting form): the reward a
// rewarded video would give; the stand-in never gives one.
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
