package com.jalvedex.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment the game asks for: the item, its price and description, and the delegate that hears
 * the result. The server's transaction id and receipt are set once it is verified.
 */
public final class PPYPayment {
    private String item;
    private int price;
    private String description;
    private PPYPaymentDelegate delegate;
    private String transactionID;
    private String receipt;

    public PPYPayment(String item, int price, String description, PPYPaymentDelegate delegate) {
        this.item = item;
        this.price = price;
        this.description = description;
        this.delegate = delegate;
    }

    public final String getItem() {
        return item;
    }

    public final PPYPaymentDelegate getDelegate() {
        return delegate;
    }

    public final String getTransactionID() {
        return transactionID;
    }

    public final void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public final String getReceipt() {
        return receipt;
    }

    public final void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    /**
     * The details sent for verification: item, price and description.
     */
    public final JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("item", item).put("price", price).put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
