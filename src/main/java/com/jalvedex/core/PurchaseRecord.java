/*
 * Holds a verify URL and a numeric secret for one purchase. One constructor rebuilds a record from
 * stored values. The other builds a JSON object of data, signature and optional payments, encrypts
 * it, and puts it URL-encoded into a json_iab_verify URL.
 */
package com.jalvedex.core;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public final class PurchaseRecord {
	private URL url;
	private long secret;

	public PurchaseRecord(String url, long secret) {
		try {
			// A malformed stored URL leaves url null, and the record is still created with its
			// secret.
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.secret = secret;
	}

	public PurchaseRecord(String data, String signature, HashMap paymentDetails) {
		JSONStringer res = new JSONStringer();
		try {
			res.object().key("data").value(data).key("signature").value(signature);

			if (paymentDetails != null) {
				Iterator it;
				JSONStringer paymentPairs = new JSONStringer();
				paymentPairs.object();
				Set keySet = paymentDetails.keySet();
				it = keySet.iterator();
				while (it.hasNext()) {
					String itemId = (String) it.next();
					PPYPayment pPayment = (PPYPayment) paymentDetails.get(itemId);
					paymentPairs.key(itemId).value(pPayment.getJson());
				}
				// The secret is the current time in milliseconds, and it is also placed inside the
				// payments object. It is set only when payment details exist; otherwise it stays
				// 0.
				secret = System.currentTimeMillis();
				paymentPairs.key("secret").value(secret);
				paymentPairs.endObject();

				res.key("payments").value(paymentPairs);
			}

			res.endObject();
			String tmp = res.toString();
			tmp = JsonUtils.encrypt(tmp);
			url = JsonUtils.createURL("json_iab_verify?x=" + Uri.encode(tmp));
		} catch (JSONException e) {
			Logger.e(e, "Failed to construct Purchase Object");
		}
	}

	public final long getSecret() {
		return secret;
	}

	public final URL getURL() {
		return url;
	}

}
