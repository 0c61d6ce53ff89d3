// Stand-in for what Crashlytics Answers' AddToCartEvent and PurchaseEvent share (Answers is not
// served): the item's price, currency, name, type and id.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

abstract class ItemEvent<T extends ItemEvent> extends AnswersEvent<T> {

    @SuppressWarnings("unchecked")
    public T putItemPrice(BigDecimal itemPrice) {
        attributes.put("itemPrice", itemPrice);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCurrency(Currency currency) {
        attributes.put("currency", currency != null ? currency.getCurrencyCode() : null);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putItemName(String itemName) {
        attributes.put("itemName", itemName);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putItemType(String itemType) {
        attributes.put("itemType", itemType);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putItemId(String itemId) {
        attributes.put("itemId", itemId);
        return (T) this;
    }
}
