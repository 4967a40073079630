/*
 * Supplies a billing object that does nothing: queries report no support or return null, and
 * actions are ignored. BillingFactory falls back to it when it cannot build a PurchaseManager, and
 * PurchaseManager overrides every method.
 */
package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.purchase.PPYPayment;

import java.util.ArrayList;
import java.util.Vector;

public class BaseBilling {

	public boolean billingSupported() {
		return false;
	}

	public boolean checkSupport() {
		return false;
	}
	
	public void clean() {
	}

	public String getItemId(String string) {
		return null;
	}

	public BillingPurchaseObserver getObserver() {
		return null;
	}

	public void initPurchaseDB(int sid) {
	}

	public void purchase(Context context, Object object) {
	}

	/**
	 * Only this overload tells the user anything, using the "bill_nopurchase" string; the
	 * two-argument purchase stays silent.
	 */
	public void purchase(Context context, Object object, String paymentId) {
		Navigator.showInfo(AppContext.getString("bill_nopurchase"));
	}

	public synchronized void register(Object observer) {
	}

	public void sendItemsRequest() {
	}

	public void setItems(Vector message) {
	}

	public void setPurchaseDetail(String itemName, PPYPayment pPayment) {
	}

	public synchronized void unregister(Object observer) {
	}
	
	public void verifyPurchases(String mPurchase, String signature,
			ArrayList itemIds) {
	}

}
