// Stand-in for Play Billing 1.x's BillingClient (the library is not served in this form; no billing
// service is rebuilt). It answers unpaid: the connection succeeds, the SKU details asked for are
// answered (price zero), the purchase history is empty and a launched purchase flow ends without a
// purchase (USER_CANCELED). Answers reach the listeners on the main thread, later, like the real
// service's. Only a test's own call to reportPurchaseForTest makes a purchase happen.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** The client built last and not ended: the one reportPurchaseForTest reports to. */
    private static BillingClient current;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchaseHistory = new ArrayList<>();
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored, while the real builder keeps it to bind to the Play billing
        // service.
        return new Builder();
    }

    /**
     * For tests only (nothing in the app calls it): makes the purchase happen on the current
     * client, as if the user had bought it. It joins that client's purchase history and is reported
     * to its PurchasesUpdatedListener with OK on the main looper (idle it to deliver).
     */
    public static void reportPurchaseForTest(final Purchase purchase) {
        final BillingClient client = current;
        if (client == null) {
            throw new IllegalStateException("No BillingClient built (or it was ended)");
        }
        client.purchaseHistory.add(purchase);
        client.post(new Runnable() {
            @Override
            public void run() {
                client.listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            }
        });
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                // Setup always succeeds here and onBillingServiceDisconnected is never called,
                // while the real client can report a failed setup and calls it when the service
                // connection drops.
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        // Only flags are set here, while the real client also unbinds from the billing service.
        ready = false;
        ended = true;
        if (current == this) {
            current = null;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int responseCode = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        final List<SkuDetails> details = ready ? new ArrayList<SkuDetails>() : null;
        if (ready) {
            for (String sku : params.getSkusList()) {
                details.add(unpaidSkuDetails(sku, params.getSkuType()));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(responseCode, details);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final int responseCode = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        final List<Purchase> history = ready ? new ArrayList<Purchase>(purchaseHistory) : null;
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(responseCode, history);
            }
        });
    }

    /** The flow "opens" and ends without a purchase: the listener gets USER_CANCELED. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    // Delivers on the main thread, unless the connection was ended meanwhile.
    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    answer.run();
                }
            }
        });
    }

    // The product asked for, titled by its SKU, at a price of zero in the local currency.
    private static SkuDetails unpaidSkuDetails(String sku, String type) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = format.getCurrency();
        try {
            return new SkuDetails(new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", sku)
                    .put("price", format.format(0))
                    .put("price_amount_micros", 0L)
                    .put("price_currency_code", currency != null ? currency.getCurrencyCode() : "XXX")
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            }
            current = new BillingClient(listener);
            return current;
        }
    }
}
