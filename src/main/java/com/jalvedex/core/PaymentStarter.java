/*
 * Starts a purchase as a side effect of construction; when the social manager forces its welcome
 * screen, that screen is shown instead and nothing is bought.
 */
package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.purchase.PPYPayment;

/**
 * Hands a payment of the game to the billing: the payment is kept by its item name, then the
 * purchase of that item starts.
 */
public final class PaymentStarter {

	public PaymentStarter(Context context, PPYPayment payment, boolean reserved) {
		if (SocialManager.getInstance().isForceShowWelcome()) {
			SocialManager.getInstance().showWelcome(context);
		} else {
			BaseBilling billing = BillingFactory.getBilling();
			// The payment is set before purchase is called, keyed by the same item name the
			// purchase then uses.
			billing.setPurchaseDetail(payment.getItem(), payment);
			billing.purchase(context, context, payment.getItem());
		}
	}
}
