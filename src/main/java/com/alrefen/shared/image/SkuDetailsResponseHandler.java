/*
 * Receives the product details queried after billing setup and logs the response. On code 0 with a
 * remove_ads entry, it stores the details in BillingHelper and moves the state to
 * SkuDetailsLoaded, which enables buyPremium2 and isBillingReady.
 */
package com.alrefen.shared.image;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import timber.log.Timber;

final class SkuDetailsResponseHandler implements SkuDetailsResponseListener {
	
	public static final SkuDetailsResponseHandler instance = new SkuDetailsResponseHandler();
	
	private SkuDetailsResponseHandler() {
	}
	
	@Override
	public final void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("querySkuDetailsAsyncResponse -> skuDetailsResponseCode:");
		sb.append(responseCode);
		sb.append(" skuDetailsListSize:");
		sb.append(list != null ? Integer.valueOf(list.size()) : Integer.valueOf(0));
		Timber.d(sb.toString());
		if (responseCode == 0) {
			SkuDetails findPremiumSkuDetailsFor = BillingHelper.findPremiumSkuDetailsFor(BillingHelper.instance, list);
			// Without a matching entry, or on any other code, the state stays Connected and no
			// purchase can start.
			if (findPremiumSkuDetailsFor != null) {
				BillingHelper.setPremiumSkuDetails(BillingHelper.instance, findPremiumSkuDetailsFor);
				BillingHelper.getStateRelay(BillingHelper.instance).accept(new BillingState.SkuDetailsLoaded(findPremiumSkuDetailsFor));
			}
		}
	}
}
