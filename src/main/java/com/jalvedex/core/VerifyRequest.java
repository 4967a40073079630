/*
 * Wraps a PurchaseRecord as an HTTP request to its URL that requires a session id, and keeps the
 * record for the reply handler.
 */
package com.jalvedex.core;

public final class VerifyRequest extends HttpRequest {
	private PurchaseRecord purchase;

	public VerifyRequest(PurchaseRecord purchase) {
		super(purchase.getURL(), false);
		this.purchase = purchase;
		setRequireSid(true);
	}

	public final PurchaseRecord getPurchase() {
		return purchase;
	}
}
