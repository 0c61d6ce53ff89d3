// Stand-in for Play Billing 1.x's PurchaseHistoryResponseListener (the library is not served in
// this form): only the members the app's callers use.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
