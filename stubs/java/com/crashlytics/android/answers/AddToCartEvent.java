// Stand-in for Crashlytics Answers' AddToCartEvent (Answers is not served): the item's price,
// currency, name, type and id, written to the log by Answers.logAddToCart.
package com.crashlytics.android.answers;

public class AddToCartEvent extends ItemEvent<AddToCartEvent> {

    @Override
    String getEventName() {
        return "addToCart";
    }
}
