// Stand-in for Play Billing 1.x's BillingClientStateListener (the library is not served in this
// form): only the members the app's callers use.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
