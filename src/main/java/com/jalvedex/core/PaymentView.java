/*
 * A plain Button subclass with only the context constructor; it adds no behaviour of its own.
 */
package com.jalvedex.core;

import android.content.Context;
import android.widget.Button;

/**
 * The checkout button that PurchaseHistory.showCheckoutButton is given.
 */
public class PaymentView extends Button {

	public PaymentView(Context context) {
		super(context);
	}
}
