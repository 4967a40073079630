/*
 * Dialog whose two buttons only forward clicks to listeners supplied by the caller. setupViews
 * runs from onCreate and attaches whatever listeners are set at that moment. A listener set after
 * the dialog has been created therefore never reaches its button.
 */
package com.jalvedex.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Lets a user who already has an account pick how to log in: with the account (LoginDialog) or
 * with Facebook. Both listeners must be set before show().
 */
public final class AccountChooserDialog extends BaseDialog {
	private View.OnClickListener accountListener;
	private View.OnClickListener facebookListener;

	public AccountChooserDialog(Context context) {
		super(context);
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceIds.layoutID("accountchooser"));
		setupViews();
	}

	/**
	 * Listener of the button that logs in with the existing account.
	 */
	public final void setPapayaListener(View.OnClickListener listener) {
		this.accountListener = listener;
	}

	public final void setFacebookListener(View.OnClickListener listener) {
		this.facebookListener = listener;
	}

	@Override
	protected final void setupViews() {
		((View) findView("accountButton")).setOnClickListener(this.accountListener);
		((View) findView("facebookButton")).setOnClickListener(this.facebookListener);
	}
}
