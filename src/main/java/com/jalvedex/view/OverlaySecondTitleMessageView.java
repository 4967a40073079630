/*
 * Builds a two-band banner in code, stacked vertically. The top band is 38 high on one background
 * drawable and holds a logo with a bold white title to its right. The bottom band is 43 high on a
 * second drawable and holds a caller-supplied image followed by a single-line message. The type
 * parameter lets the caller get back its own ImageView subclass, typed, through getImageView. The
 * message text is never set here, so callers fill it in through getTextView.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ResourceIds;

public class OverlaySecondTitleMessageView<IV extends ImageView> extends LinearLayout {

	private IV imageView;
	private ImageView logoView;
	private TextView titleView;
	private TextView textView;

	public IV getImageView() {
		return imageView;
	}

	public TextView getTextView() {
		return textView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * The passed imageView is added as a child below, so it must not already have a parent;
	 * Android throws IllegalStateException when a view that already has a parent is added.
	 */
	public OverlaySecondTitleMessageView(Context context, IV imageView, String titleStr) {
		super(context);
		this.imageView = imageView;
		this.setMinimumWidth(PapayaUtils.rp(200));
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(VERTICAL);

		// the top of the layout_top, add logo and title
		RelativeLayout s_layout_top = new RelativeLayout(context);

		LinearLayout scaleLayout = new LinearLayout(context);
		scaleLayout.setOrientation(HORIZONTAL);
		scaleLayout.setBackgroundResource(ResourceIds.drawableID("toast_s_top"));
		scaleLayout.setGravity(Gravity.CENTER);

		logoView = new ImageView(context);
		logoView.setImageResource(ResourceIds.drawableID("banner_logo"));
		// Id 2 is what the RIGHT_OF rule on the title refers to, so changing it here without
		// changing that rule puts the title back at the left, over the logo.
		logoView.setId(2);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(PapayaUtils.rp(26),
																				 PapayaUtils.rp(29));
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
		s_layout_top.addView(logoView, logoParams);

		titleView = new TextView(context);
		// Id 1 is not referenced by any layout rule in this class.
		titleView.setId(1);
		titleView.setText(titleStr);
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(15);
		// The dark shadow has radius 10 and is offset 11 to the left and 5 down.
		titleView.setShadowLayer(10, -11, 5, 0xFF712B02);
		titleView.setGravity(Gravity.CENTER);
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleParams.addRule(RelativeLayout.RIGHT_OF, 2);
		titleParams.leftMargin = PapayaUtils.rp(2);
		s_layout_top.addView(titleView, titleParams);

		// The relative layout wraps its content and is centred inside the horizontal band, so the
		// logo and title sit together in the middle instead of being pinned to the left edge.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				PapayaUtils.rp(38));
		layoutParams.gravity = Gravity.CENTER;
		scaleLayout.addView(s_layout_top, layoutParams);
		this.addView(scaleLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, PapayaUtils.rp(38)));

		LinearLayout middleLayout = new LinearLayout(context);
		middleLayout.setBackgroundResource(ResourceIds.drawableID("toast_s_bottom"));
		middleLayout.setMinimumWidth(PapayaUtils.rp(200));
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, PapayaUtils.rp(43));
		layoutParams.gravity = Gravity.CENTER;
		this.addView(middleLayout, layoutParams);

		// the middle of the layout
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image becomes a fixed square, 24 on each side, with 5 of margin on both sides,
		// vertically centred ahead of the message.
		layoutParams = new LinearLayout.LayoutParams(PapayaUtils.rp(context, 24), PapayaUtils.rp(context, 24));
		layoutParams.gravity = Gravity.CENTER_VERTICAL;

		layoutParams.leftMargin = PapayaUtils.rp(5);
		layoutParams.rightMargin = PapayaUtils.rp(5);
		middleLayout.addView(imageView, layoutParams);

		textView = new TextView(context);
		textView.setTextColor(0xFF6D2800);
		textView.setTextSize(15);
		textView.setGravity(Gravity.CENTER);
		textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// A single line is needed so that a long message is cut in the middle with an ellipsis
		// instead of wrapping past the band's fixed height.
		textView.setSingleLine();
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.leftMargin = PapayaUtils.rp(5);
		layoutParams.rightMargin = PapayaUtils.rp(5);
		middleLayout.addView(textView, layoutParams);

		// the end of the layout
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

}
