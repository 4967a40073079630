/*
 * Account login dialog shown over the chooser: setupViews wires the username and password boxes
 * with placeholders, mail-domain suggestions and a login button. On click the base check runs, and
 * if it passes a LoginRequest goes to the delegate from setPapayaDelegate. That delegate must be
 * set before login is tapped; it hides the progress and shows the outcome.
 */
package com.jalvedex.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.view.DynamicTextView;

public final class LoginDialog extends BaseDialog {

	private AutoCompleteTextView usernameBox;
	private EditText passwordBox;
	private HttpRequest.RequestCallback papayaDelegate;

	public LoginDialog(Context context) {
		super(context);
		getWindow().setWindowAnimations(ResourceIds.styleID("dialogAnim"));
		// Set before onCreate so that setupViews can write it into the username box as the
		// placeholder.
		defaultAccount = AppContext.getString("default_login_account");
	}

	/**
	 * The reply goes to papayaDelegate, which hides the progress shown here.
	 */
	private void loginWithPapaya(String username, String password) {
		LoginRequest request = new LoginRequest(username, password);
		request.setDelegate(this.papayaDelegate);
		request.start(true);
		showProgress();
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The layout must be in place before setupViews, because findView looks views up in it.
		setContentView(ResourceIds.layoutID("awylgdialog"));
		setupViews();
	}

	public final void setPapayaDelegate(HttpRequest.RequestCallback requestCallback) {
		this.papayaDelegate = requestCallback;
	}

	@Override
	protected final void setupViews() {
		final LoginDialog dialog = this;
		((DynamicTextView) findView("dialog_title"))
				.setText(AppContext.getString("awaylogin_title"));
		this.usernameBox = ((AutoCompleteTextView) findView("unBox"));
		this.passwordBox = ((EditText) findView("pwBox"));
		this.validationView = ((TextView) findView("validationView"));
		this.validationView.setTextColor(Color.RED);
		this.validationView.setTextSize(10.0F);
		this.usernameBox.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(Editable editable) {
				String text = editable.toString();
				// Offer common mail domains once the user has typed "@"
				if (text.endsWith("@")) {
					String[] suggestions = { text + "gmail.com", text + "hotmail.com",
							text + "aol.com", text + "yahoo.com" };
					LoginEmailAdapter adapter = new LoginEmailAdapter(dialog.getContext(),
							ResourceIds.layoutID("autolist_item"), suggestions);
					dialog.usernameBox.setAdapter(adapter);
					// The threshold is one more than the current length: after "ann@" (4
					// characters) it is 5, so the list appears once another character is typed and
					// is filtered to entries starting with that text.
					dialog.usernameBox.setThreshold(text.length() + 1);
				}
			}

			@Override
			public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		});
		this.usernameBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public final void onFocusChange(View view, boolean hasFocus) {
						EditText text = (EditText) view;
						text.getText().toString();
						if (hasFocus) {
							// Counts every focus gain, so only the first one clears the
							// placeholder; later gains keep the typed text and only restore black.
							dialog.accountFocusCount++;
							// Clear the placeholder text on first focus
							if (dialog.accountFocusCount == 1) {
								text.setText("");
							}
							text.setTextColor(Color.BLACK);
						}
					}
				});
		this.passwordBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public final void onFocusChange(View view, boolean hasFocus) {
						EditText text = (EditText) view;
						text.getText().toString();
						if (hasFocus) {
							dialog.passwordFocusCount++;
							// Clear the placeholder text on first focus
							if (dialog.passwordFocusCount == 1) {
								text.setText("");
							}
							text.setTextColor(Color.BLACK);
						}
					}
				});
		final Button loginButton = (Button) findView("loginButton");
		loginButton.setText(AppContext.getString("login"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				String username = dialog.usernameBox.getText().toString();
				String password = dialog.passwordBox.getText().toString();
				dialog.validate(username, password);
			}
		});
		final Button forgetButton = (Button) findView("forgetButton");
		forgetButton.setText(AppContext.getString("forget"));
		forgetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				Statistics.trackEvent("Client_SDK_registration_dialog",
						"forgetpwd_click", "", 6544);
				// Opens the page keyed "static_forgotpwd" through LinkOpener.
				LinkOpener.openPRIALink(dialog.getContext(), "static_forgotpwd");
			}
		});
		loginButton.setVisibility(View.VISIBLE);
		forgetButton.setVisibility(View.VISIBLE);
		setBoxState(this.usernameBox, 0);
		setBoxState(this.passwordBox, 1);
		// Focus moves to helpButton so neither box starts focused, and the placeholders stay until
		// the user picks a box.
		Button helpButton = (Button) findView("helpButton");
		helpButton.setFocusable(true);
		helpButton.setFocusableInTouchMode(true);
		helpButton.requestFocus();
	}

	@Override
	protected final int validate(String username, String password) {
		if (super.validate(username, password) == 1) {
			loginWithPapaya(username, password);
		}
		return 1;
	}
}
