/*
 * Registration dialog that blocks its caller. showDialog shows it and runs a nested message loop;
 * endDialog dismisses it, stores the result and posts a message whose handler throws, which ends
 * the loop so showDialog returns the result. The constructor picks a default account name and a
 * greeting for the scene number. When the account box loses focus a name check goes to
 * checkDelegate, and confirm sends a RegisterRequest to registerDelegate once the base check
 * passes; AccountDialogManager supplies both delegates and the away listener.
 */
package com.jalvedex.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.view.DynamicTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegisterDialog extends BaseDialog {

	private View.OnClickListener awayListener;
	private HttpRequest.RequestCallback checkDelegate;
	private HttpRequest.RequestCallback registerDelegate;
	private int result;
	/**
	 * Shared by the greeting, the typed password text and both link spans.
	 */
	private int textColor = -11645362;
	private boolean skippable = false;
	private Handler handler;
	/**
	 * Greeting by scene number; a sceneNo with no key, such as 4, gets null, and the greeting view
	 * shows no text.
	 */
	private HashMap<Integer, String> suffixMap = new HashMap<>();
	private String[] suffixes = { AppContext.getString("common_suffix7"), AppContext.getString("common_suffix8"),
			AppContext.getString("common_suffix9"), AppContext.getString("common_suffix10"),
			AppContext.getString("common_suffix11"), AppContext.getString("common_suffix1"),
			AppContext.getString("common_suffix3") };
	public int sceneNo;
	/**
	 * Static, so it tracks whichever RegisterDialog last showed or ended;
	 * AccountDialogManager.isShown reads it.
	 */
	public static boolean isDialogShowing = false;

	public RegisterDialog(Context context, int sceneNo) {
		super(context);
		this.sceneNo = sceneNo;
		JSONArray accounts = listAccounts();
		this.defaultAccount = AppContext.getString("default_account");
		// Keeps the last account of type "com.google"; with none, or when listing failed, the
		// placeholder stays "default_account".
		if (accounts != null) {
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.optJSONObject(i);
				if (JsonUtils.getJsonString(account, "type").equals(
						"com.google")) {
					this.defaultAccount = JsonUtils.getJsonString(account,
							"name");
				}
			}
		}
		// Array order differs from key order: scene 1 takes suffixes[5] ("common_suffix1"), scene
		// 2 takes suffixes[0] ("common_suffix7"), and scene 10 takes suffixes[1]
		// ("common_suffix8").
		this.suffixMap.put(Integer.valueOf(1), this.suffixes[5]);
		this.suffixMap.put(Integer.valueOf(2), this.suffixes[0]);
		this.suffixMap.put(Integer.valueOf(3), this.suffixes[4]);
		this.suffixMap.put(Integer.valueOf(5), this.suffixes[6]);
		this.suffixMap.put(Integer.valueOf(10), this.suffixes[1]);
		this.suffixMap.put(Integer.valueOf(11), this.suffixes[2]);
		this.suffixMap.put(Integer.valueOf(12), this.suffixes[3]);
	}

	/**
	 * Uses the one-argument LoginRequest and shows no progress; the reply goes to checkDelegate.
	 */
	private void checkUsername(String username) {
		LoginRequest request = new LoginRequest(username);
		request.setDelegate(this.checkDelegate);
		Log.d("OP", "Starting json_a");
		request.start(true);
	}

	/**
	 * Any exception while listing is swallowed and yields null.
	 */
	private JSONArray listAccounts() {
		JSONArray accounts = null;
		try {
			accounts = AppAccount.toJSONArray(AppAccountManager.getWrapper().listAccounts());
		} catch (Exception e) {
		}
		return accounts;
	}

	private void setDialogResult(int result) {
		this.result = result;
	}

	/**
	 * Requires showDialog to have run first, because handler is created only there. The result is
	 * stored before the message is sent, so showDialog returns the new code.
	 */
	public final void endDialog(final int resultCode) {
		isDialogShowing = false;
		dismiss();
		this.result = resultCode;
		final Message message = this.handler.obtainMessage();
		this.handler.sendMessage(message);
	}

	@Override
	public final void onBackPressed() {
		// Ends through endDialog so the nested loop in showDialog stops; a plain cancel would only
		// hide the dialog.
		endDialog(5);
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceIds.layoutID("regdialog"));
		setupViews();
	}

	/**
	 * registerDelegate must be set before confirm is tapped; it hides the progress shown here.
	 */
	public final void sendRegister(String username, String password) {
		RegisterRequest request = new RegisterRequest(username, password);
		request.setDelegate(this.registerDelegate);
		Log.d("OP", "Starting json_b");
		request.start(true);
		showProgress();
	}

	public final void setAwayListener(
			View.OnClickListener onClickListener) {
		this.awayListener = onClickListener;
	}

	public final void setCheckDelegate(HttpRequest.RequestCallback requestCallback) {
		this.checkDelegate = requestCallback;
	}

	public final void setRegisterDelegate(HttpRequest.RequestCallback requestCallback) {
		this.registerDelegate = requestCallback;
	}

	public final void setSkippable(boolean skippable) {
		this.skippable = skippable;
	}

	@Override
	protected final void setupViews() {
		final RegisterDialog dialog = this;
		((DynamicTextView) findView("dialog_title"))
				.setText(AppContext.getString("registration_title"));
		final TextView helloView = (TextView) findView("helloView");
		helloView.setText(this.suffixMap.get(Integer
				.valueOf(this.sceneNo)));
		helloView.setTextColor(this.textColor);
		this.validationView = ((TextView) findView("validationView"));
		this.validationView.setTextColor(Color.RED);
		this.validationView.setTextSize(10.0F);
		final AutoCompleteTextView accountBox = (AutoCompleteTextView) findView("accountBox");
		accountBox.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(Editable editable) {
				String text = editable.toString();
				// Offer common mail domains once the user has typed "@"
				if (text.endsWith("@")) {
					String[] suggestions = { text + "gmail.com", text + "hotmail.com",
							text + "aol.com", text + "yahoo.com", text + "company.example" };
					RegisterEmailAdapter adapter = new RegisterEmailAdapter(dialog.getContext(),
							ResourceIds.layoutID("autolist_item"), suggestions);
					accountBox.setAdapter(adapter);
					accountBox.setThreshold(text.length() + 1);
				}
			}

			@Override
			public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		});
		accountBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public final void onFocusChange(View view, boolean hasFocus) {
						AutoCompleteTextView box = (AutoCompleteTextView) view;
						// Read before the branch, so on focus loss the check sends whatever the
						// box holds, placeholder or empty text included.
						String text = box.getText().toString();
						if (hasFocus) {
							// Selecting the whole text on focus lets typing replace the
							// placeholder without clearing it first.
							box.setSelection(0, text.length());
							box.setTextColor(Color.BLACK);
						} else {
							// Check the name's availability when the box loses focus
							dialog.checkUsername(text);
						}
					}
				});
		final EditText passwordBox = (EditText) findView("passwordBox");
		passwordBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public final void onFocusChange(View view, boolean hasFocus) {
						EditText text = (EditText) view;
						if (hasFocus) {
							dialog.passwordFocusCount++;
							// Clear the placeholder text on first focus
							if (dialog.passwordFocusCount == 1) {
								text.setText("");
							}
							// Typed password text uses the shared textColor, unlike LoginDialog's
							// black.
							text.setTextColor(dialog.textColor);
						}
					}
				});
		Button confirmButton = (Button) findView("confirmButton");
		confirmButton.setText(AppContext.getString("confirm"));
		confirmButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						Statistics.trackEvent("Client_SDK_registration_dialog",
								"confirm_click", "Scene no: " + dialog.sceneNo, 6544);
						String username = accountBox.getText().toString();
						String password = passwordBox.getText().toString();
						dialog.validate(username, password);
					}
				});
		Button awayButton = (Button) findView("awayButton");
		awayButton.setText(AppContext.getString("away"));
		// The listener is read once here, so setAwayListener must be called before the dialog is
		// created.
		awayButton.setOnClickListener(this.awayListener);
		TextView skipView = (TextView) findView("skipButton");
		String skipText = AppContext.getString("skip");
		SpannableString skipSpan = new SpannableString(skipText);
		// The span covers the whole skip text and ends the dialog with result 1.
		skipSpan.setSpan(new ClickableSpan() {
			@Override
			public final void onClick(View view) {
				Statistics.trackEvent("Client_SDK_registration_dialog",
						"skip_click", "Scene no: " + dialog.sceneNo, 6544);
				dialog.endDialog(1);
			}

			@Override
			public final void updateDrawState(TextPaint paint) {
				paint.setUnderlineText(true);
				paint.setColor(dialog.textColor);
			}
		}, 0, skipText.length(), 0);
		skipView.setText(skipSpan);
		skipView.setMovementMethod(LinkMovementMethod
				.getInstance());
		skipView.setTextSize(10.0F);
		skipView.setHighlightColor(0);
		// The skip link appears only when setSkippable(true) ran before creation; otherwise the
		// layout's visibility stands.
		if (this.skippable) {
			skipView.setVisibility(View.VISIBLE);
		}
		getContext();
		TextView termsView = (TextView) findView("termsView");
		String termsText = AppContext.getString("terms");
		SpannableString termsSpan = new SpannableString(termsText);
		// The color span covers the whole terms text, while the clickable span below underlines
		// only its tail.
		termsSpan.setSpan(new ForegroundColorSpan(
				this.textColor), 0, termsText.length(), 0);

		// The link runs from the first occurrence of "terms_start" to the end: for example,
		// "Accept the Terms" with "Terms" links characters 11 to 16. If "terms_start" is absent,
		// indexOf gives -1 and setSpan throws.
		termsSpan.setSpan(new ClickableSpan() {
			@Override
			public final void onClick(View view) {
				new TermsDialog(dialog.getContext()).show();
			}

			@Override
			public final void updateDrawState(TextPaint paint) {
				paint.setUnderlineText(true);
				paint.setColor(dialog.textColor);
			}
		}, termsText.indexOf(AppContext.getString("terms_start")), termsText.length(), 0);
		termsView.setText(termsSpan);
		termsView.setMovementMethod(LinkMovementMethod.getInstance());
		termsView.setHighlightColor(0);
		setBoxState(accountBox, 0);
		setBoxState(passwordBox, 1);

		Button helpButton = (Button) findView("helpButton");
		helpButton.setFocusable(true);
		helpButton.setFocusableInTouchMode(true);
		helpButton.requestFocus();
	}

	/**
	 * Shows the dialog and blocks in a nested message loop until endDialog
	 * posts the message that makes the handler throw.
	 */
	public final int showDialog() {
		// Created before show and on the calling thread, so endDialog's message is delivered
		// inside the loop below.
		this.handler = new StopLoopHandler();
		super.show();
		try {
			isDialogShowing = true;
			Looper.getMainLooper();
			// Looper.loop needs a thread that has a Looper; catching the thrown exception lets
			// showDialog return normally.
			Looper.loop();
		} catch (RuntimeException e) {
		}
		return this.result;
	}

	@Override
	protected final int validate(String username, String password) {
		// Sends the registration only when the base check returns 1.
		if (super.validate(username, password) == 1) {
			sendRegister(username, password);
		}
		return 1;
	}
}
