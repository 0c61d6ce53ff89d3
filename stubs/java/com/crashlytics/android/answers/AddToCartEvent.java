// Stand-in for Crashlytics Answers' AddToCartEvent (Answers is not served): the item's price,
// currency, name, type and id, written to the log by Answers.logAddToCart.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent putItemPrice(BigDecimal itemPrice) {
        attributes.put("itemPrice", itemPrice);
        return this;
    }

    public AddToCartEvent putCurrency(Currency currency) {
        attributes.put("currency", currency != null ? currency.getCurrencyCode() : null);
        return this;
    }

    public AddToCartEvent putItemName(String itemName) {
        attributes.put("itemName", itemName);
        return this;
    }

    public AddToCartEvent putItemType(String itemType) {
        attributes.put("itemType", itemType);
        return this;
    }

    public AddToCartEvent putItemId(String itemId) {
        attributes.put("itemId", itemId);
        return this;
    }

    @Override
    String getEventName() {
        return "addToCart";
    }
}
