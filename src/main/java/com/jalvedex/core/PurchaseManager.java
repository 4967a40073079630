/*
 * Implements billing on top of BillingService. purchase asks the store for an item.
 * verifyPurchases sends the purchase data to the server. The server reply then drives user
 * messages, JavaScript callbacks and PPYPayment delegates. setItems maps item names to store ids.
 * Observers are held weakly, and those that are WebViewController instances are notified through
 * JavaScript. pendingPayments ties a name to the payment waiting on it. Every verify record is
 * also stored in PurchaseHistory until requestFinished deletes it, and initPurchaseDB resends
 * whatever is still stored. BillingObserver passes service callbacks back to this object.
 */
package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.billing.BillingService;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager extends BaseBilling implements HttpRequest.RequestCallback {

	/**
	 * Changes only in onBillingSupported; while it is false, purchase shows a refusal instead of
	 * starting.
	 */
	private boolean billingAvailable = false;
	private BillingService billingService;
	private BillingObserver observer;
	/**
	 * Filled by setItems; maps the name from the server message to the id sent to the store.
	 */
	private HashMap<String, String> itemIds = new HashMap<String, String>();
	/**
	 * Entries are weak references, so a registered view is not kept alive by this list. Cleared
	 * entries are skipped but never removed.
	 */
	private Vector<WeakReference<Object>> observers = new Vector<WeakReference<Object>>();

	private String defaultItemId = null;
	private PurchaseHistory purchaseDb;
	/**
	 * Keyed by the name given to setPurchaseDetail. requestFinished looks entries up by the itemId
	 * in the reply and removes each one after calling its delegate.
	 */
	private HashMap<String, PPYPayment> pendingPayments = new HashMap<String, PPYPayment>();

	public PurchaseManager(Context context) {
		billingService = new BillingService(context);
		observer = new BillingObserver(context, this);
	}

	private void purchaseCancle(String string) {
		Navigator.showInfo("You've cancled the payment");
	}

	private void purchaseFailed(String string) {
		Navigator.showInfo(ReflectUtil.format("Failded to purchase %s, please try again later.", string));
		if (observers.size() > 0) {
			for (int i = 0; i < observers.size(); i++) {
				if (observers.get(i).get() != null && observers.get(i).get() instanceof WebViewController) {
					((WebViewController) observers.get(i).get()).callJS(ReflectUtil.format("transactionFailed(%s, %d);", JSONObject.quote(string), 1));
				}
			}
		}
	}

	private void purchaseFinished(String orderId, String string) {
		// Calls transactionFinished in every live WebViewController observer. JSONObject.quote
		// turns both values into JavaScript string literals, e.g. transactionFinished("A1", "gem",
		// 1);
		if (observers.size() > 0) {
			for (int i = 0; i < observers.size(); i++) {
				if (observers.get(i).get() != null && observers.get(i).get() instanceof WebViewController) {
					((WebViewController) observers.get(i).get()).callJS(ReflectUtil.format("transactionFinished(%s, %s, %d);", JSONObject.quote(orderId), JSONObject.quote(string), 1));
				}
			}
		}
	}

	/**
	 * Replays every stored record as a new VerifyRequest. A record stays in history until a reply
	 * for it reaches requestFinished.
	 */
	private void sendPurchaseRequest() {
		PurchaseRecord purchaseArray[] = purchaseDb.getPurchaseList();
		for (int i = 0; i < purchaseArray.length; i++) {
			VerifyRequest req = new VerifyRequest(purchaseArray[i]);
			req.setDelegate(this);
			req.start(true);

		}
	}

	@Override
	public boolean billingSupported() {
		return billingAvailable;
	}

	@Override
	public boolean checkSupport() {
		// Returns whatever BillingService reports; billingAvailable itself is set only by
		// onBillingSupported.
		return billingService.checkBillingSupported();
	}

	@Override
	public void clean() {
		// After this, purchaseDb is null, so records are neither stored nor deleted until
		// initPurchaseDB runs again.
		observers.clear();			
		pendingPayments.clear();
		billingService.unbind();
		if (purchaseDb != null) {
			purchaseDb.close();
			purchaseDb = null;
		}
	}

	@Override
	public String getItemId(String string) {
		if (itemIds.containsKey(string)) {
			return itemIds.get(string);
		}
		return null;
	}

	@Override
	public BillingPurchaseObserver getObserver() {
		return observer;
	}

	@Override
	public void initPurchaseDB(int sid) {
		// The history file opens only once, or again after clean, but stored records are resent on
		// every call.
		if (purchaseDb == null) {
			checkSupport();
			purchaseDb = new PurchaseHistory(sid);
		}
		sendPurchaseRequest();
	}

	public void onBillingSupported(boolean supported) {
		Logger.i("on billing support : %s", supported);
		this.billingAvailable = supported;		
	}

	public void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState,
			String itemId, String orderId, long purchaseTime) {
	}

	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			BillingConstants.ResponseCode responseCode) {
		if (responseCode == BillingConstants.ResponseCode.RESULT_USER_CANCELED) {
			Navigator.showInfo("You've cancled the payment");
		}
	}

	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			BillingConstants.ResponseCode responseCode) {
	}

	@Override
	public void purchase(Context context, Object object) {
		if (defaultItemId != null) {
			purchase(context, object, defaultItemId);
		} else {
			Logger.w("Cannot find default purchase item.");
		}
	}

	@Override
	public void purchase(Context context, Object object, String paymentId) {
		// Every purchase replaces the service with a new one bound to the given context, unbinding
		// the old one first.
		if (billingService != null) {
			billingService.unbind();
			billingService = null;
		}
		billingService = new BillingService(context);

		// The caller is registered as an observer so that purchaseFinished can reach it once the
		// server confirms the purchase.
		if (billingAvailable) {
			register(object);
			// A name unknown to setItems is passed to the store unchanged, as a raw item id.
			String itemId = getItemId(paymentId);
			if (itemId != null) {
				billingService.requestPurchase(itemId);
			} else {
				billingService.requestPurchase(paymentId);
				Logger.d("start purchse with raw itemid :%s", paymentId);
			}
		} else {
			Navigator.showInfo("You are not allowed to make payments!");
		}		
	}

	@Override
	public synchronized void register(Object observer) {
		// Comparison is by identity, so an object is added only once. A null argument matches any
		// cleared reference and is not added.
		for (int i = 0; i < observers.size(); i++) {
			if (observers.get(i).get() == observer) {
				return;
			}
		}
		observers.add(new WeakReference<Object>(observer));
	}

	@Override
	public void requestFailed(HttpRequest request, int errorId) {

	}

	@Override
	public void requestFinished(HttpRequest request) {
		// The body is read as UTF-8, passed through JsonUtils.decrypt and parsed. Every request
		// started with this delegate in this class is a VerifyRequest, so the cast on the next
		// line holds.
		JSONObject response = JsonUtils.parseJsonObject(JsonUtils.decrypt(ReflectUtil.utf8String(request.getData(), null)));
		VerifyRequest verifyRequest = (VerifyRequest) request;
		// A non-negative status means the payments list is processed. With a negative status, only
		// a non-empty error string is shown, and the stored record stays for a later resend.
		if (response.optInt("status") >= 0) {
			try {
				JSONArray responses = response.getJSONArray("payments");
				for (int i = 0; i < responses.length(); i++) {
					JSONObject res = (JSONObject) responses.get(i);
					String orderId = res.optString("orderId");
					String itemId = res.optString("itemId");
					BillingConstants.PurchaseState state = BillingConstants.PurchaseState.valueOf(res.getInt("state"));
					// Only a PURCHASED state shows the bill_purchase text with the item name and
					// notifies observers. Pending payments are handled for every state.
					if (state == BillingConstants.PurchaseState.PURCHASED) {
						Navigator.showInfo(AppContext.getString("bill_purchase") + " " + res.optString("itemname"));
						purchaseFinished(orderId, itemId);
					}
					// A positive per-payment status fills the PPYPayment with tid and receipt and
					// calls onPaymentFinished. Any other status calls onPaymentFailed with code 0.
					// Either way the entry is removed, so each delegate fires once.
					if (pendingPayments.containsKey(itemId) && pendingPayments.get(itemId) != null) {
						if (res.optInt("status") > 0) {
							PPYPayment paymentRequest = pendingPayments.get(itemId);
							paymentRequest.setTransactionID(res.optString("tid", null));
							paymentRequest.setReceipt(res.optString("receipt", null));
							PPYPaymentDelegate delegate = paymentRequest.getDelegate();
							if (delegate != null) {
								delegate.onPaymentFinished(pendingPayments.get(itemId));
							}
						} else {
							PPYPaymentDelegate delegate = pendingPayments.get(itemId).getDelegate();
							if (delegate != null) {
								delegate.onPaymentFailed(pendingPayments.get(itemId), 0, null);
							}
						}
						pendingPayments.remove(itemId);
					}
				}
				// The record is deleted only after the whole list is handled. A JSONException
				// before this point leaves it stored, so initPurchaseDB will resend it.
				if (purchaseDb != null) {
					purchaseDb.deletePurchase(verifyRequest.getPurchase().getSecret());
				}
			} catch (JSONException e) {
				Logger.e("failed to finish purchase: %s", e);
			}
		} else if (response.optString("error") != null && response.optString("error").length() > 0) {
			Navigator.showInfo(response.optString("error"));
		}
	}

	@Override
	public void sendItemsRequest() {
		// Message 502 requests the item list, and it is sent only while no items are known.
		if (itemIds.size() == 0) {
			AppContext.send(502, new Object[0]);
		}
	}

	@Override
	public void setItems(Vector message) {
		// Element 0 is skipped, and the rest are name/id pairs. For example, [x, "gold", "sku1",
		// "gems", "sku2"] maps gold to sku1 and gems to sku2, and makes gold the default for the
		// two-argument purchase. A message with one element keeps the old items.
		if (message.size() > 1) {
			itemIds.clear();
			defaultItemId = null;
			for (int i = 1; i < message.size(); i += 2) {
				ReflectUtil.sget(message, i);
				itemIds.put((String) message.get(i), (String) message.get(i + 1));
				if (defaultItemId == null) {
					defaultItemId = (String) message.get(i);
				}
			}
		}
	}

	@Override
	public void setPurchaseDetail(String itemName, PPYPayment pPayment) {
		pendingPayments.put(itemName, pPayment);
	}

	@Override
	public synchronized void unregister(Object observer) {
		// Removes only the first identical entry; register keeps entries unique anyway.
		for (int i = 0; i < observers.size(); i++) {
			if (observers.get(i).get() == observer) {
				observers.remove(i);
				break;
			}
		}
	}

	@Override
	public void verifyPurchases(String mPurchase, String signature,
			ArrayList itemIds) {
		// Only item ids that have a pending payment go into the record, each paired with its
		// PPYPayment.
		HashMap paymentDetails = new HashMap();
		Iterator it = itemIds.iterator();
		while (it.hasNext()) {
			Object itemId = (Object) it.next();
			if (pendingPayments.containsKey(itemId)) {
				paymentDetails.put(itemId, pendingPayments.get(itemId));
			}
		}
		PurchaseRecord purchase = new PurchaseRecord(mPurchase, signature, paymentDetails);
		VerifyRequest req = new VerifyRequest(purchase);
		req.setDelegate(this);
		req.start(true);
		// The request starts before the record is saved. Without payment details the secret stays
		// 0, and only one such record can be kept under that key.
		if (purchaseDb != null) {
			purchaseDb.insertPurchase(purchase);
		}
	}

	// ----------------------------- inner class ---------------------------- //
	final class BillingObserver extends BillingPurchaseObserver {
		/**
		 * Held weakly so the observer does not keep the manager alive; callbacks that arrive after
		 * the manager is collected are dropped.
		 */
		private WeakReference<PurchaseManager> owner;

		public BillingObserver(Context context, PurchaseManager manager) {
			super(context);
			owner = new WeakReference<PurchaseManager>(manager);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (owner.get() != null) {
				owner.get().onBillingSupported(supported);
			}
		}

		@Override
		public void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState,
				String itemId, String orderId, long purchaseTime) {
			if (owner.get() != null) {
				owner.get().onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				BillingConstants.ResponseCode responseCode) {
			if (owner.get() != null) {
				owner.get().onRequestPurchaseResponse(request, responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions restoreRequest, BillingConstants.ResponseCode responseCode) {
			if (owner.get() != null) {
				owner.get().onRestoreTransactionsResponse(restoreRequest,
						responseCode);
			}
		}
	};

}
