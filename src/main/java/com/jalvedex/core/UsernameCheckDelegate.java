/*
 * Shows the result of RegisterDialog's name check in its validation line, reading the raw reply
 * directly. A "ret" of 1 shows nameAvailable; any other value, or a missing key (default 9), shows
 * the server's "msg" or an empty line, and a failed request shows an empty line.
 */
package com.jalvedex.core;

import android.util.Log;

import org.json.JSONObject;

final class UsernameCheckDelegate implements HttpRequest.RequestCallback {
	private RegisterDialog dialog;

	UsernameCheckDelegate(RegisterDialog registerDialog) {
		this.dialog = registerDialog;
	}

	@Override
	public final void requestFailed(HttpRequest request, int errorCode) {
		this.dialog.hideProgress();
		this.dialog.showValidation("");
	}

	@Override
	public final void requestFinished(HttpRequest request) {
		this.dialog.hideProgress();
		String response = ReflectUtil.utf8String(request.getData(),
				null);
		Log.d("OP", "Check: " + response);
		JSONObject object = JsonUtils.parseJsonObject(response);
		if (JsonUtils.getJsonInt(object, "ret", 9) == 1) {
			this.dialog.showValidation(AppContext.getString("nameAvailable"));
			return;
		}
		this.dialog.showValidation(JsonUtils.getJsonString(object,
				"msg", ""));
	}
}
