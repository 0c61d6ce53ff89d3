// Stand-in for Mobile Ads' AdListener (the ads SDK is not served in a fitting form): the callbacks
// the app overrides, doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
