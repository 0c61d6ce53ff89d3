// Stand-in for Crashlytics Answers' PurchaseEvent (Answers is not served): the item's price,
// currency, name, type and id and whether the purchase succeeded, written to the log by
// Answers.logPurchase.
package com.crashlytics.android.answers;

public class PurchaseEvent extends ItemEvent<PurchaseEvent> {

    public PurchaseEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }

    @Override
    String getEventName() {
        return "purchase";
    }
}
