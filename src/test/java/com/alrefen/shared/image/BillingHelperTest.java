/*
 * Takes BillingHelper through connect, a purchase flow that ends without buying, a purchase
 * reported by the billing client, and disconnect. At each step it checks the premium state in
 * memory, in AppPreferences and on its streams.
 */
package com.alrefen.shared.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @Test
    public void unpaidByDefault_premiumOnlyAfterAPurchase() throws Exception {
        BillingHelper billing = BillingHelper.instance;
        // Subscribed before connect, so the observers see every value from the start.
        TestObserver<Boolean> billingReady = PremiumStateKt.observePremium(billing).test();
        TestObserver<BillingHelper.PurchaseAndSkuDetails> purchases = billing.getPurchases().test();

        billing.connect(RuntimeEnvironment.getApplication(), "test");
        // Runs the callbacks the connection posted to the main looper before the checks read their
        // results.
        ShadowLooper.idleMainLooper();

        // Connected, product found, empty purchase history: not premium, the buy option offered.
        assertTrue(billing.isBillingReady());
        billingReady.assertValues(false, true);
        assertFalse(billing.isPremium2());
        assertFalse(AppPreferences.instance.isPremium());

        // The stand-in's purchase flow ends without a purchase.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals("remove_ads", billing.buyPremium2(activity).getSku());
        ShadowLooper.idleMainLooper();
        assertFalse(billing.isPremium2());
        purchases.assertNoValues();

        // A purchase of remove_ads, the product that buyPremium2 offered; once the looper runs,
        // premium is set both in memory and in AppPreferences.
        BillingClient.reportPurchaseForTest(new Purchase(
                "{\"productId\":\"remove_ads\",\"purchaseToken\":\"token\"}", "signature"));
        ShadowLooper.idleMainLooper();

        assertTrue(billing.isPremium2());
        assertTrue(AppPreferences.instance.isPremium());
        // A fresh subscriber gets true right away, so the premium stream hands its current value
        // to late subscribers.
        billing.getPremiumState().test().assertValue(true);
        assertEquals("remove_ads", purchases.values().get(0).getPurchase().getSku());

        billing.disconnect("test");
        // Disconnecting appends false to the same stream.
        billingReady.assertValues(false, true, false);
    }
}
