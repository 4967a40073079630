package com.jalvedex.purchase;

import org.json.JSONObject;

/**
 * Hears how a payment ended.
 */
public interface PPYPaymentDelegate {

    /**
     * @param payment the payment, with its transaction id and receipt set
     */
    public void onPaymentFinished(PPYPayment payment);

    public void onPaymentFailed(PPYPayment payment, int errorCode, JSONObject detail);
}
