// Stand-in for the device's in-app billing service (the market app's billing, which cannot be had
// here). It answers unpaid: billing is unsupported and no purchase completes, unless a test's own
// call to setSupported(true) switches it on; then a purchase completes on the main looper and
// reports its signed data to the billing through verifyPurchases.
package com.jalvedex.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.jalvedex.core.BaseBilling;
import com.jalvedex.core.BillingConstants;
import com.jalvedex.core.BillingFactory;
import com.jalvedex.core.BillingPurchaseObserver;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

  /** A purchase request (the observer hears its answer). */
  public static final class RequestPurchase {
  }

  /** A request to restore the purchases already made (never sent by this stand-in). */
  public static final class RestoreTransactions {
  }

  private static final byte[] SIGNING_KEY = "billing-standin-signing-key".getBytes();
  private static final AtomicInteger orders = new AtomicInteger();
  private static volatile boolean supported = false;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Object token = new Object();

  public BillingService(Context context) {
    this.context = context;
  }

  /** Switches billing on or off; off (unpaid) by default. Only tests call this. */
  public static void setSupported(boolean on) {
    supported = on;
  }

  /** The signature the billing service gives its signed data (the verifying server checks it). */
  public static String sign(String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA1"));
      return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static BillingPurchaseObserver observer() {
    BaseBilling billing = BillingFactory.getBilling();
    return billing == null ? null : billing.getObserver();
  }

  private void post(Runnable r) {
    handler.postAtTime(r, token, SystemClock.uptimeMillis());
  }

  /**
   * Asks whether billing is supported; the answer also reaches the observer's onBillingSupported.
   */
  public boolean checkBillingSupported() {
    final boolean answer = supported;
    post(new Runnable() {
      @Override
      public void run() {
        BillingPurchaseObserver o = observer();
        if (o != null) {
          o.onBillingSupported(answer);
        }
      }
    });
    return answer;
  }

  /**
   * Buys one product. Unsupported: the observer hears RESULT_BILLING_UNAVAILABLE and nothing is
   * bought. Supported: the observer hears RESULT_OK and PURCHASED, and the billing gets the signed
   * purchase data through verifyPurchases.
   */
  public boolean requestPurchase(final String productId) {
    final RequestPurchase request = new RequestPurchase();
    if (!supported) {
      post(new Runnable() {
        @Override
        public void run() {
          BillingPurchaseObserver o = observer();
          if (o != null) {
            o.onRequestPurchaseResponse(request, BillingConstants.ResponseCode.RESULT_BILLING_UNAVAILABLE);
          }
        }
      });
      return false;
    }
    final String orderId = context.getPackageName() + ".order." + orders.incrementAndGet();
    final long time = System.currentTimeMillis();
    final String data;
    try {
      JSONObject order = new JSONObject().put("orderId", orderId).put("productId", productId)
          .put("packageName", context.getPackageName()).put("purchaseState", BillingConstants.PurchaseState.PURCHASED.ordinal())
          .put("purchaseTime", time);
      data = new JSONObject().put("nonce", time ^ orderId.hashCode()).put("orders", new JSONArray().put(order)).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    post(new Runnable() {
      @Override
      public void run() {
        BillingPurchaseObserver o = observer();
        if (o != null) {
          o.onRequestPurchaseResponse(request, BillingConstants.ResponseCode.RESULT_OK);
          o.onPurchaseStateChange(BillingConstants.PurchaseState.PURCHASED, productId, orderId, time);
        }
        ArrayList<String> items = new ArrayList<String>();
        items.add(productId);
        BillingFactory.getBilling().verifyPurchases(data, sign(data), items);
      }
    });
    return true;
  }

  /** Ends the binding: answers not yet delivered are dropped. */
  public void unbind() {
    handler.removeCallbacksAndMessages(token);
  }
}
