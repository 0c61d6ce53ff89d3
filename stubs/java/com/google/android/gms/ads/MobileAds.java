// Stand-in for Mobile Ads' MobileAds entry point (the ads SDK is not served in a fitting form; no
// ad service is rebuilt): hands out a rewarded video ad that loads nothing and reports "no fill"
// to its listener, so no reward is ever given.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {

            private RewardedVideoAdListener listener;

            @Override
            public RewardedVideoAdListener getRewardedVideoAdListener() {
                return listener;
            }

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void loadAd(String adUnitId, AdRequest adRequest) {
                // Answered later, on the main thread, like a real ad that got no fill.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    }
                });
            }

            /** Nothing is ever loaded, so there is nothing to show. */
            @Override
            public void show() {
            }
        };
    }
}
