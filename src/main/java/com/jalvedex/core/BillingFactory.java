/*
 * Keeps one process-wide BaseBilling that is created lazily. It is a PurchaseManager when the
 * platform class android.content.IntentSender exists, and the plain BaseBilling otherwise.
 * getBilling runs initialize on every call, so the object is built once and reused until destroy
 * cleans and drops it. Separately, each instance wraps an asset name and can open it as a stream.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public final class BillingFactory {
	private String assetName;
	private static BaseBilling billing = null;

	@SuppressWarnings("unused")
	private BillingFactory() {
	}

	public BillingFactory(String name) {
		assetName = name;
	}
	
	public static void destroy() {
		billing.clean();
		billing = null; 
	}

	public static BaseBilling getBilling() {
		initialize(AppContext.getApplicationContext());
		return billing;
	}

	public static void initialize(Context context) {
		try {
			if (billing == null) {
				if (ReflectUtil.existClass("android.content.IntentSender")) {
					billing = new PurchaseManager(context);
				}
			}
			// This branch is also reached when the IntentSender check fails. If a constructor
			// throws, the catch skips this branch and billing stays null.
			if (billing == null) {
				billing = new BaseBilling();
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to initialize billing");
		}
	}

	public final InputStream openAssetInput(AssetManager assetManager) {
		if (assetName != null) {
			try {
				return assetManager.open(assetName);
			} catch (IOException e) {
				Logger.w(e, "Failed to openAssetInput %s", assetName);
			}
		} else {
			Logger.w("not an asset fd");
		}
		return null;
	}

	public final InputStream openInput(AssetManager assetManager) {
		return openAssetInput(assetManager);
	}
}
