/*
 * Builds a title-less dialog whose whole content is a scrollable text view with the localized
 * terms, black on white, so long text can be scrolled; a touch outside closes it.
 */
package com.jalvedex.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the terms of service that registering accepts.
 */
public final class TermsDialog extends Dialog {

	public TermsDialog(Context context) {
		super(context, ResourceIds.styleID("DialogTheme"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(context);
		text.setText(AppContext.getString("terms_text"));
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.WHITE);
		// 12 is converted through PapayaUtils.rp before being used as padding on all four sides.
		int padding = PapayaUtils.rp(context, 12);
		text.setPadding(padding, padding, padding, padding);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(text);
		setContentView(scroll);
		setCanceledOnTouchOutside(true);
	}
}
