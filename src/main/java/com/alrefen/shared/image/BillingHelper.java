/*
 * Keeps one process-wide connection to the Play billing service for the single product
 * "remove_ads" and publishes its progress through three relays: connection state, premium flag and
 * completed purchases. Callers pass a tag to connect and disconnect. The client is created on
 * first use, connected only from Disconnected, and torn down when the last tag leaves. After setup
 * succeeds, the product details and purchase history are queried. Their handlers call back through
 * the static bridges, and the details handler moves the state to SkuDetailsLoaded, which
 * buyPremium2 and isBillingReady require.
 */
package com.alrefen.shared.image;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener {
	
	public static final BillingHelper instance = new BillingHelper();
	/**
	 * Null until the first connect and again after the last disconnect; the same client is reused
	 * when the service drops and reconnects.
	 */
	private static BillingClient billingClient;
	/**
	 * Starts at Disconnected; as a BehaviorRelay it replays the latest state to each new
	 * subscriber, and connect reads it to decide whether a connection must be started.
	 */
	private static final BehaviorRelay<BillingState> stateRelay;
	/**
	 * Seeded from the saved preference so subscribers see the last known premium flag before the
	 * billing service answers.
	 */
	private static final BehaviorRelay<Boolean> premiumRelay;
	/**
	 * Set only by the product details handler; it stays null, and no purchase can start, until
	 * that query succeeds.
	 */
	private static SkuDetails premiumSkuDetails;
	/**
	 * A PublishRelay keeps no history, so a subscriber sees only purchases completed after it
	 * subscribed.
	 */
	private static final PublishRelay<PurchaseAndSkuDetails> purchaseRelay;
	/**
	 * Tags of callers holding the connection. Because it is a set, connecting twice with one tag
	 * counts once, so a single disconnect with that tag releases it.
	 */
	private static final Set<String> connectedTags;
	
	private BillingHelper() {
	}
	
	static {
		stateRelay = BehaviorRelay.createDefault((BillingState) BillingState.Disconnected.instance);
		Intrinsics.checkExpressionValueIsNotNull(stateRelay, "BehaviorRelay.createDefa\u2026HelperState.Disconnected)");
		premiumRelay = BehaviorRelay.createDefault(Boolean.valueOf(AppPreferences.instance.isPremium()));
		Intrinsics.checkExpressionValueIsNotNull(premiumRelay, "BehaviorRelay.createDefa\u2026nstance.isPremiumDebug*/)");
		purchaseRelay = PublishRelay.create();
		Intrinsics.checkExpressionValueIsNotNull(purchaseRelay, "PublishRelay.create()");
		connectedTags = (Set<String>) ( new LinkedHashSet<String>() );
	}
	
	/**
	 * These static bridges let the response handlers in this package reach private members; the
	 * helper argument is used only to call instance methods, and the getter and setter ignore it.
	 */
	public static final SkuDetails findPremiumSkuDetailsFor(BillingHelper helper, List list) {
		return helper.findPremiumSkuDetails(list);
	}
	
	public static final BehaviorRelay<BillingState> getStateRelay(BillingHelper helper) {
		return stateRelay;
	}
	
	public static final void handlePurchase(BillingHelper helper, Purchase purchase) {
		helper.updatePremiumFromPurchase(purchase);
	}
	
	public static final void setPremiumSkuDetails(BillingHelper helper, SkuDetails skuDetails) {
		premiumSkuDetails = skuDetails;
	}
	
	public static final Purchase findPremiumPurchaseFor(BillingHelper helper, List list) {
		return helper.findPremiumPurchase(list);
	}
	
	public final Observable<BillingState> getState() {
		return stateRelay;
	}
	
	public final Observable<Boolean> getPremiumState() {
		return premiumRelay;
	}
	
	public final Observable<PurchaseAndSkuDetails> getPurchases() {
		return purchaseRelay;
	}
	
	public final boolean isPremium2() {
		Object value = premiumRelay.getValue();
		// The relay was created with a default value and only ever receives non-null booleans, so
		// a value is always present here.
		if (value == null) Intrinsics.throwNpe();
		return ( ((Boolean) value).booleanValue() );
	}
	
	public final SkuDetails buyPremium2(Activity activity) {
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		Timber.d("buyPremiumInAppPurchase()");
		// Each guard logs and returns null without starting a flow: the user is already premium,
		// there is no client, or the product details have not loaded yet.
		if (isPremium2()) {
			Timber.wtf("buyPremium() isPremium()");
			return null;
		} else if (billingClient == null) {
			Timber.wtf("billingClient == null");
			return null;
		} else if (premiumSkuDetails == null) {
			Timber.wtf("premiumSkuDetails == null");
			return null;
		} else {
			com.android.billingclient.api.BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
			SkuDetails skuDetails = premiumSkuDetails;
			if (skuDetails == null) Intrinsics.throwNpe();
			BillingFlowParams billingFlowParams = builder.setSkuDetails(skuDetails).build();
			BillingClient billingClient2 = billingClient;
			if (billingClient2 == null) Intrinsics.throwNpe();
			billingClient2.launchBillingFlow(activity, billingFlowParams);
			// Returns the details the flow was launched with; the purchase result arrives later
			// through onPurchasesUpdated.
			return premiumSkuDetails;
		}
	}
	
	public final boolean isBillingReady() {
		BillingClient billingClient2 = billingClient;
		// True only when a client exists, reports ready, and the product details have arrived.
		return Boolean.valueOf(
		        billingClient2 != null && billingClient2.isReady()
		                && (stateRelay.getValue() instanceof BillingState.SkuDetailsLoaded)).booleanValue();
	}
	
	public final void connect(Context context, String tag) {
		Intrinsics.checkParameterIsNotNull(context, "context");
		Intrinsics.checkParameterIsNotNull(tag, "tag");
		if (billingClient == null) {
			Timber.tag("BillingHelper").d("billingClient = BillingClient.newBuilder()");
			billingClient = BillingClient.newBuilder(context).setListener((PurchasesUpdatedListener) this).build();
		}
		// A connection starts only from Disconnected, so repeated calls while Connecting or later
		// just add the tag; after onBillingServiceDisconnected, the existing client is reconnected
		// here.
		if (Intrinsics.areEqual((BillingState) stateRelay.getValue(), BillingState.Disconnected.instance)) {
			stateRelay.accept(BillingState.Connecting.instance);
			BillingClient billingClient2 = billingClient;
			if (billingClient2 == null) Intrinsics.throwNpe();
			billingClient2.startConnection((BillingClientStateListener) this);
			Timber.tag("BillingHelper").d("billingClient.startConnection()");
		}
		connectedTags.add(tag);
		Timber.tag("BillingHelper")
		  .d("startConnection(" + tag + ") connectedTags.size = " + connectedTags.size());
	}
	
	public final void disconnect(String tag) {
		Intrinsics.checkParameterIsNotNull(tag, "tag");
		connectedTags.remove(tag);
		// Teardown runs as soon as the set is empty, even when the removed tag was never added.
		if (connectedTags.size() == 0) {
			BillingClient billingClient2 = billingClient;
			if (billingClient2 != null) billingClient2.endConnection();
			billingClient = null;
			Timber.tag("BillingHelper").d("billingClient.endConnection()");
			stateRelay.accept(BillingState.Disconnected.instance);
		}
		Timber.tag("BillingHelper")
		  .d("endConnection(" + tag + ") connectedTags.size = " + connectedTags.size());
	}
	
	@Override
	public void onBillingServiceDisconnected() {
		// The client is kept after a service drop, so the next connect call sees Disconnected and
		// starts the connection again.
		stateRelay.accept(BillingState.Disconnected.instance);
	}
	
	@Override
	public void onBillingSetupFinished(int responseCode) {
		// Response code 0 is the billing library's OK result; any other code returns the state to
		// Disconnected.
		if (responseCode == 0) {
			Timber.d("onBillingSetupFinished response ok");
			stateRelay.accept(BillingState.Connected.instance);
			List<String> skuList = CollectionsKt.listOf("remove_ads");
			com.android.billingclient.api.SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(
			        skuList).setType("inapp");
			BillingClient billingClient2 = billingClient;
			// The client is null here if every tag disconnected before setup finished; in that
			// case no queries are sent.
			if (billingClient2 != null) {
				billingClient2.querySkuDetailsAsync(builder.build(), SkuDetailsResponseHandler.instance);
				billingClient2.queryPurchaseHistoryAsync("inapp", PurchaseHistoryResponseHandler.instance);
			}
			return;
		}
		Timber.e("onBillingSetupFinished error: %d", Integer.valueOf(responseCode));
		stateRelay.accept(BillingState.Disconnected.instance);
	}
	
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("onPurchasesUpdated() -> responseCode:");
		sb.append(responseCode);
		sb.append(" purchases:");
		sb.append(list != null ? Integer.valueOf(list.size()) : Integer.valueOf(0));
		Timber.d(sb.toString());
		// A successful update whose list holds no remove_ads purchase clears the premium flag and
		// the saved preference.
		if (responseCode == 0) {
			Purchase findPremiumPurchase = findPremiumPurchase(list);
			updatePremiumFromPurchase(findPremiumPurchase);
			// The combined event is emitted only when both the purchase and the product details
			// are known.
			if (!(findPremiumPurchase == null || premiumSkuDetails == null)) {
				PublishRelay<PurchaseAndSkuDetails> relay = purchaseRelay;
				SkuDetails skuDetails = premiumSkuDetails;
				if (skuDetails == null) Intrinsics.throwNpe();
				relay.accept(new PurchaseAndSkuDetails(findPremiumPurchase, skuDetails));
			}
		}
	}
	
	/**
	 * A null purchase clears premium. A matching purchase that fails validation leaves both the
	 * preference and the flag unchanged.
	 */
	private final void updatePremiumFromPurchase(Purchase purchase) {
		if (purchase == null) {
			AppPreferences.instance.setPremium(false);
			setPremium(false);
		} else if (Intrinsics.areEqual((Object) "remove_ads", (Object) purchase.getSku()) && isPurchaseValid(purchase)) {
			AppPreferences.instance.setPremium(true);
			setPremium(true);
		}
	}
	
	private final void setPremium(boolean premium) {
		// Emits only on a change, so repeated history or purchase responses do not wake
		// subscribers.
		if (!Intrinsics.areEqual((Boolean) premiumRelay.getValue(), Boolean.valueOf(premium))) premiumRelay.accept(Boolean.valueOf(premium));
	}
	
	/**
	 * Checks only that the token and signature are non-empty; each failure is logged with the
	 * purchase's raw JSON.
	 */
	private final boolean isPurchaseValid(Purchase purchase) {
		String purchaseToken = purchase.getPurchaseToken();
		String signature = purchase.getSignature();
		if (TextUtils.isEmpty(purchaseToken)) {
			Timber.d((Throwable) new IllegalAccessException("Purchase token is empty"), purchase.getOriginalJson());
			return false;
		} else if (!TextUtils.isEmpty(signature)) {
			return true;
		} else {
			Timber.d((Throwable) new IllegalAccessException("Purchase signature is empty"), purchase.getOriginalJson());
			return false;
		}
	}
	
	/**
	 * Returns the first purchase whose sku is remove_ads, or null for a null list or no match;
	 * each element is cast to Purchase.
	 */
	private final Purchase findPremiumPurchase(List list) {
		Object obj = null;
		if (list != null) {
			Iterator it = list.iterator();
			while (true) {
				if (!it.hasNext()) {
					break;
				}
				Object next = it.next();
				if (Intrinsics.areEqual((Object) "remove_ads", (Object) ((Purchase) next).getSku())) {
					obj = next;
					break;
				}
			}
		}
		return (Purchase) obj;
	}
	
	/**
	 * Same search as findPremiumPurchase, but over product details.
	 */
	private final SkuDetails findPremiumSkuDetails(List list) {
		Object obj = null;
		if (list != null) {
			Iterator it = list.iterator();
			while (true) {
				if (!it.hasNext()) {
					break;
				}
				Object next = it.next();
				if (Intrinsics.areEqual((Object) "remove_ads", (Object) ((SkuDetails) next).getSku())) {
					obj = next;
					break;
				}
			}
		}
		return (SkuDetails) obj;
	}
	
	/**
	 * Pairs a finished purchase with the product details it was bought under; equality and hash
	 * cover both fields, and only purchase may be null.
	 */
	public static final class PurchaseAndSkuDetails {
		private final Purchase purchase;
		private final SkuDetails skuDetails;
		
		@Override
		public boolean equals(Object other) {
			if (this != other) {
				if (other instanceof PurchaseAndSkuDetails) {
					PurchaseAndSkuDetails that = (PurchaseAndSkuDetails) other;
					if (!Intrinsics.areEqual(this.purchase, that.purchase) || !Intrinsics.areEqual(this.skuDetails, that.skuDetails)) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			int skuDetailsHash = 0;
			Purchase currentPurchase = this.purchase;
			int purchaseHash;
			if (currentPurchase != null) {
				purchaseHash = currentPurchase.hashCode();
			} else {
				purchaseHash = 0;
			}
			SkuDetails currentSkuDetails = this.skuDetails;
			if (currentSkuDetails != null) {
				skuDetailsHash = currentSkuDetails.hashCode();
			}
			// Example: a purchase hash of 2 and a details hash of 5 give 2 * 31 + 5 = 67; a null
			// field counts as 0.
			return ( purchaseHash * 31 + skuDetailsHash );
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("PurchaseAndSkuDetails(purchase=");
			sb.append(this.purchase);
			sb.append(", skuDetails=");
			sb.append(this.skuDetails);
			sb.append(")");
			return sb.toString();
		}
		
		public PurchaseAndSkuDetails(Purchase purchase, SkuDetails skuDetails) {
			Intrinsics.checkParameterIsNotNull(skuDetails, "skuDetails");
			this.purchase = purchase;
			this.skuDetails = skuDetails;
		}
		
		public final Purchase getPurchase() {
			return this.purchase;
		}
		
		public final SkuDetails getSkuDetails() {
			return this.skuDetails;
		}
	}
}
