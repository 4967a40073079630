/*
 * Runs the account prompt: showRegistrationDialog saves a show count, builds a RegisterDialog and
 * blocks until it ends, returning its result code. The register dialog's away button opens a
 * chooser that offers an account login or a Facebook login. Each server reply goes through
 * parseOriginalString into the shared resultCode and validationMessage fields, and the callback
 * reads them right after. Success on either path dismisses the open dialogs and ends the register
 * dialog, so showRegistrationDialog must already have set registerDialog.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

public final class AccountDialogManager {
	private Context context;
	private Dialog awayDialog;
	private Dialog loginDialog;
	Dialog registerDialog;
	private int popCount = 0;
	/**
	 * Result of the last parseOriginalString call; 1 means success, and 9 is the default for an
	 * empty reply or a missing key.
	 */
	int resultCode;
	/**
	 * Read only when resultCode is not 1; a successful parse leaves it unchanged.
	 */
	private String validationMessage;

	public AccountDialogManager(Context context) {
		this.context = context;
	}

	/**
	 * resultKey is "ret" for account and register replies and "status" for the Facebook reply.
	 * Example: {"ret":-2,"msg":"taken"} gives -2 with "taken"; {"ret":0} gives 0 with
	 * defaultMessage; {"ret":1} gives 1.
	 */
	final void parseOriginalString(String response, String defaultMessage,
			String resultKey) {
		if (!(ReflectUtil.isEmpty(response))) {
			JSONObject object = JsonUtils.parseJsonObject(response);
			this.resultCode = JsonUtils.getJsonInt(object, resultKey,
					9);
			if (this.resultCode == 1)
				return;
			if (this.resultCode < 0) {
				this.validationMessage = JsonUtils.getJsonString(object,
						"msg", defaultMessage);
				return;
			}
			this.validationMessage = defaultMessage;
			return;
		}
		// An empty reply counts as code 9 with the default message.
		this.resultCode = 9;
		this.validationMessage = defaultMessage;
	}

	private void showAwayDialog() {
		final AccountDialogManager manager = this;
		this.awayDialog = new AccountChooserDialog(this.context);
		final AccountChooserDialog chooserDialog = (AccountChooserDialog) this.awayDialog;
		chooserDialog
				.setPapayaListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						Statistics
								.trackEvent(
										"Client_SDK_registration_dialog",
										"papayaaccount_click", "", 6544);
						manager.showAwayLoginDialog();
					}
				});
		chooserDialog
				.setFacebookListener(new ChooserClickListener(manager, chooserDialog));
		chooserDialog.show();
	}

	private void showAwayLoginDialog() {
		final AccountDialogManager manager = this;
		this.loginDialog = new LoginDialog(this.context);
		final LoginDialog dialog = (LoginDialog) this.loginDialog;
		dialog
				.setPapayaDelegate(new HttpRequest.RequestCallback() {
					@Override
					public final void requestFinished(HttpRequest request) {
						RegisterDialog registerDialog = (RegisterDialog) manager.registerDialog;
						String response = ReflectUtil.utf8String(
								request.getData(), null);
						manager.parseOriginalString(HttpRequest
								.getOriginalString(response),
								AppContext.getString("failRetryLogin"), "ret");
						dialog.hideProgress();
						// Success closes the login dialog, the chooser and the register dialog, so
						// showRegistrationDialog returns 4.
						if (manager.resultCode == 1) {
							dialog.dismiss();
							manager.awayDialog.dismiss();
							Statistics
									.trackEvent(
											"Client_SDK_registration_dialog",
											"login_click", "Ok", 6544);
							registerDialog.endDialog(4);
							return;
						}
						dialog.hideProgress();
						dialog
								.showValidation(manager.validationMessage);
						Statistics.trackEvent("Client_SDK_registration_dialog",
								"login_click", "Fail", 6544);
					}

					@Override
					public final void requestFailed(HttpRequest request,
							int errorCode) {
						Statistics.trackEvent("Client_SDK_registration_dialog",
								"login_click", "Fail", 6544);
						dialog.hideProgress();
						dialog.showValidation(AppContext
								.getString("failRetryLogin"));
					}
				});
		dialog.show();
	}

	public final boolean isCurrentUserCasual() {
		return UserSession.getInstance().isCasual();
	}

	public final boolean isShown() {
		// Static flag that RegisterDialog.showDialog sets and endDialog clears, so it covers any
		// RegisterDialog, not only this manager's.
		return RegisterDialog.isDialogShowing;
	}

	/**
	 * Blocks until the dialog ends and returns its code: 1 skipped, 2 registered, 3 Facebook
	 * login, 4 account login, 5 back pressed. It must run on a thread with a Looper, because
	 * showDialog calls Looper.loop.
	 */
	public final int showRegistrationDialog(int sceneNo, boolean skippable) {
		SharedPreferences sharedPreferences = this.context
				.getSharedPreferences("pop_count", 0);
		// Read, incremented and saved with commit on every call, so the first call stores 1 and
		// the fifth stores 5.
		this.popCount = sharedPreferences.getInt("pop_count_label", 0);
		this.popCount++;
		Log.d("OP", "Pop " + this.popCount + " times");
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("pop_count_label", this.popCount);
		editor.commit();
		// setSkippable and setAwayListener must come before showDialog, because setupViews reads
		// both once when the dialog is created.
		this.registerDialog = new RegisterDialog(this.context, sceneNo);
		final RegisterDialog registerDialog = (RegisterDialog) this.registerDialog;
		registerDialog.setSkippable(skippable);
		final AccountDialogManager manager = this;
		registerDialog
				.setAwayListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						Statistics
								.trackEvent(
										"Client_SDK_registration_dialog",
										"another_click",
										"Scene no: " + registerDialog.sceneNo,
										6544);
						manager.showAwayDialog();
					}
				});
		registerDialog
				.setCheckDelegate(new UsernameCheckDelegate(
						registerDialog));
		registerDialog
				.setRegisterDelegate(new HttpRequest.RequestCallback() {
					@Override
					public final void requestFinished(HttpRequest request) {
						String response = ReflectUtil.utf8String(
								request.getData(), null);
						manager.parseOriginalString(HttpRequest
								.getOriginalString(response), AppContext
								.getString("failRetry"), "ret");
						if (manager.resultCode == 1) {
							Statistics.trackEvent("Client_SDK_registration_succeed", "registered_account","Time: " + manager.popCount
									+ "\nScene no: "+ registerDialog.sceneNo, 6544);
							registerDialog.endDialog(2);
						} else {
							registerDialog
									.showValidation(manager.validationMessage);
						}
						registerDialog.hideProgress();
					}

					@Override
					public final void requestFailed(HttpRequest request,
							int errorCode) {
						registerDialog.hideProgress();
						registerDialog.showValidation(AppContext
								.getString("failRetry"));
					}
				});
		return registerDialog.showDialog();
	}

	/**
	 * The manager's Context must be an Activity, because onClick casts it before starting the
	 * Facebook login.
	 */
	static final class ChooserClickListener implements View.OnClickListener {
		final AccountDialogManager manager;
		final AccountChooserDialog awayDialog;

		ChooserClickListener(AccountDialogManager manager, AccountChooserDialog awayDialog) {
			this.manager = manager;
			this.awayDialog = awayDialog;
		}

		@Override
		public final void onClick(View view) {
			Statistics
					.trackEvent(
							"Client_SDK_registration_dialog",
							"facebookaccount_click", "", 6544);
			Activity activity = (Activity) this.manager.context;
			// Each click installs this chooser's delegate, so the login ends this chooser's dialogs.
			FacebookWrapper
						.setFacebookDelegate(new FacebookLoginCallback(
								this));
			PapayaUtils.loginWithFacebook(activity);
		}
	}
}
