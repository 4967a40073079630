/*
 * Shared base for the login and register dialogs: a themed dialog with no title, a validation
 * line, a progress spinner, gray placeholder text for the account and password boxes, and a check
 * that both are non-empty. Subclasses assign validationView in setupViews and override validate to
 * send their request once the base check returns 1.
 */
package com.jalvedex.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public abstract class BaseDialog extends Dialog {
    protected TextView validationView;
    protected String defaultAccount = "";
    private String defaultPassword = AppContext.getString("default_pwd");
    protected int passwordFocusCount = 0;
    protected int accountFocusCount = 0;

    private ProgressDialog progressDialog;


    public BaseDialog(Context context) {
        super(context, ResourceIds.styleID("DialogTheme"));
        // Must come before setContentView, which subclasses call in onCreate, because the platform
        // rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created here so hideProgress can query it before showProgress has ever run.
        progressDialog = new ProgressDialog(context);
    }

    /**
     * Does nothing until setupViews has assigned validationView. The text turns green only when it
     * equals the "nameAvailable" string. Every other message, including an empty one, is red, and
     * message must not be null.
     */
    public void showValidation(final String message) {
        if (validationView != null) {
            PapayaUtils.runInHandlerThread(new Runnable() {
                @Override
                public final void run() {
                    validationView.setVisibility(View.VISIBLE);
                    validationView.setText(message);
                    if (message.equals(AppContext.getString("nameAvailable"))) {
                        validationView.setTextColor(-10381824);
                    } else {
                        validationView.setTextColor(Color.RED);
                    }

                }

            });
        }

    }

    /**
     * Unchecked cast to whatever type the caller assigns; a missing id logs a warning and returns
     * null.
     */
    protected <T> T findView(String viewname) {
        T view = (T) findViewById(ResourceIds.id(viewname));
        if (view == null) {
            Logger.w("can't find view with id %s", viewname);
        }
        return view;
    }

    public void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Gray marks placeholder text: index 0 writes defaultAccount, 1 writes defaultPassword, and
     * any other index only turns the text gray.
     */
    protected void setBoxState(EditText editText, int index) {
        editText.setTextColor(Color.GRAY);
        switch (index) {
            case 0:
                editText.setText(defaultAccount);
                break;
            case 1:
                editText.setText(defaultPassword);
                break;
            default:
                break;
        }
    }

    protected abstract void setupViews();

    public void showProgress() {
        if (!progressDialog.isShowing()) {
            // Replaces the field with a new spinner that is indeterminate and can be cancelled, so
            // hideProgress dismisses the latest one.
            progressDialog = ProgressDialog.show(this.getContext(), "",
                    AppContext.getString(
                            ResourceIds.stringID("base_entry_wait")), true,
                    true);
        }
    }

    /**
     * Only lengths are checked, username first: ("", "") shows only userNameEmpty and returns 0.
     * Placeholder text left in a box counts as filled in.
     */
    protected int validate(String username, String password) {
        if (username.length() == 0) {
            showValidation(AppContext.getString("userNameEmpty"));
        } else if (password.length() == 0) {
            showValidation(AppContext.getString("passwordMatch"));
        } else {
            return 1;
        }
        return 0;
    }

}
