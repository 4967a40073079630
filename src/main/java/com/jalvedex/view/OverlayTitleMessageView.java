/*
 * A horizontal, vertically centred LinearLayout with a background drawable looked up by name,
 * holding the caller's image view at 24 by 24 and a single-line text view that takes the rest of
 * the width. The type parameter IV lets callers such as OverlayMessage get their own ImageView
 * subclass back from getImageView without a cast.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.widget.TextView;

import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ResourceIds;

/**
 * Overlay strip, 43 high, holding the caller's image and one line of text: the lower part of
 * OverlaySecondTitleMessageView without its title bar. Sizes go through PapayaUtils.rp.
 */
public class OverlayTitleMessageView<IV extends ImageView> extends LinearLayout {

	private IV imageView;
	private TextView textView;

	public IV getImageView() {
		return imageView;
	}

	public TextView getTextView() {
		return textView;
	}

	public OverlayTitleMessageView(Context context, IV imageView) {
		super(context);
		this.imageView = imageView;
		this.setMinimumWidth(PapayaUtils.rp(200));
		this.setMinimumHeight(PapayaUtils.rp(43));
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(ResourceIds.drawableID("toast_s_bottom"));

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(PapayaUtils.rp(context, 24), PapayaUtils.rp(context, 24));
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.leftMargin = PapayaUtils.rp(5);
		layoutParams.rightMargin = PapayaUtils.rp(5);
		this.addView(imageView, layoutParams);

		textView = new TextView(context);
		textView.setTextColor(0xFF6D2800);
		textView.setTextSize(15);
		textView.setGravity(Gravity.CENTER);
		// Long text is cut in the middle with an ellipsis rather than wrapped, since the view
		// holds one line.
		textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		textView.setSingleLine();
		textView.setBackgroundColor(Color.TRANSPARENT);
		// MATCH_PARENT after the image makes the text fill the remaining width of the strip.
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.rightMargin = PapayaUtils.rp(5);
		this.addView(textView, layoutParams);
	}
}
