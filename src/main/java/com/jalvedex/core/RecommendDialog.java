/*
 * An alert dialog with a localized prompt; the positive button opens the recommend page through
 * Navigator, and the negative one only dismisses.
 */
package com.jalvedex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to recommend an app to friends; yes opens the server's recommend page for it.
 */
public final class RecommendDialog extends AlertDialog {

	public RecommendDialog(final Context context, final String appId) {
		super(context);
		setMessage(AppContext.getString("recommend_text"));
		setButton(BUTTON_POSITIVE, AppContext.getString("recommend"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null appId becomes an empty appid parameter rather than the text null, and the
				// id is URL-encoded.
				Navigator.openPRIALink(context, "static_recommend?appid=" + android.net.Uri.encode(ReflectUtil.nullAsEmpty(appId)));
			}
		});
		setButton(BUTTON_NEGATIVE, AppContext.getString("cancel"), (DialogInterface.OnClickListener) null);
	}
}
