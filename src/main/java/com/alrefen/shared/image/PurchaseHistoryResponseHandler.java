/*
 * Receives the purchase history queried after billing setup and logs its response code and size.
 * On code 0 it passes the remove_ads purchase, or null if none is present, to BillingHelper, which
 * updates the premium flag.
 */
package com.alrefen.shared.image;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

import timber.log.Timber;

final class PurchaseHistoryResponseHandler implements PurchaseHistoryResponseListener {
	
	public static final PurchaseHistoryResponseHandler instance = new PurchaseHistoryResponseHandler();
	
	private PurchaseHistoryResponseHandler() {
	}
	
	@Override
	public final void onPurchaseHistoryResponse(int responseCode, List<Purchase> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("queryPurchaseHistoryResponse -> purchaseHistoryResponseCode:");
		sb.append(responseCode);
		sb.append(" purchasesListSize:");
		sb.append(list != null ? Integer.valueOf(list.size()) : Integer.valueOf(0));
		Timber.d(sb.toString());
		// A successful query with no matching purchase clears premium; a failed query changes
		// nothing.
		if (responseCode == 0) {
			BillingHelper.handlePurchase(BillingHelper.instance,
			        BillingHelper.findPremiumPurchaseFor(BillingHelper.instance, list));
		}
	}
}
