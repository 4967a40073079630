/*
 * Handles the server reply to the Facebook token request, parsed with the "status" key. Code 1
 * dismisses the chooser and ends the register dialog with 3; any other code only hides the
 * progress and shows nothing, while a failed request also shows the retry toast.
 */
package com.jalvedex.core;

final class FacebookLoginDelegate implements HttpRequest.RequestCallback {
	private FacebookLoginCallback callback;

	FacebookLoginDelegate(FacebookLoginCallback facebookLoginCallback) {
		this.callback = facebookLoginCallback;
	}

	@Override
	public final void requestFailed(HttpRequest request, int errorCode) {
		this.callback.owner.awayDialog.hideProgress();
		PapayaUtils.showToast(AppContext.getString("failRetryLogin"), 0);
	}

	@Override
	public final void requestFinished(HttpRequest request) {
		String response = ReflectUtil.utf8String(request.getData(),
				null);
		String originalString = HttpRequest.getOriginalString(response);
		this.callback.owner.manager.parseOriginalString(originalString,
				AppContext.getString("failRetryLogin"), "status");
		this.callback.owner.awayDialog.hideProgress();
		if (this.callback.owner.manager.resultCode == 1) {
			this.callback.owner.awayDialog.dismiss();
			((RegisterDialog) this.callback.owner.manager.registerDialog)
					.endDialog(3);
		}
	}
}
