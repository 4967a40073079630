/*
 * Receives the Facebook login outcome for one chooser: a token starts a RegisterRequest answered
 * by FacebookLoginDelegate while the chooser shows progress, a failure shows a retry toast, and a
 * cancel does nothing.
 */
package com.jalvedex.core;

import android.util.Log;

public final class FacebookLoginCallback {
	final AccountDialogManager.ChooserClickListener owner;

	FacebookLoginCallback(AccountDialogManager.ChooserClickListener clickListener) {
		this.owner = clickListener;
	}

	public final void onFacebookFailed() {
		PapayaUtils.showToast(AppContext.getString("failRetryLogin"), 0);
	}

	public final void onFacebookCanceled() {
	}

	public final void onFacebookFinished(String token) {
		RegisterRequest request = new RegisterRequest(token);
		request.setDelegate(new FacebookLoginDelegate(this));
		Log.d("OP", "Starting fb_login");
		request.start(true);
		this.owner.awayDialog.showProgress();
	}
}
