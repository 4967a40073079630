/*
 * An activity with no content of its own: once created it posts a task that may show the
 * registration dialog and then always finishes itself.
 */
package com.jalvedex.social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.jalvedex.core.AccountDialogManager;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;

/**
 * The welcome: runs the registration flow (scene 2) for a user who is casual or not logged in,
 * then finishes. The flow starts after onCreate, since it blocks in a nested message loop.
 */
public class SocialRegistrationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = this;
		// finish() follows showRegistrationDialog, so the activity stays until that call returns,
		// and closes at once when no dialog was needed.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AccountDialogManager manager = new AccountDialogManager(activity);
				UserSession session = UserSession.getInstance();
				if ((session.isCasual() || !session.isConnected()) && !manager.isShown())
					manager.showRegistrationDialog(2, SocialManager.getInstance().getSocialConfig().isSkipEnabledInRegistration());
				finish();
			}
		});
	}
}
