/*
 * Builds a vertical panel of buttons, one per entry of TOKENS, and reports each click to the
 * delegate with the button's index and token.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Grid of emoticon buttons, four to a row. A click hands the emoticon's index and its text token
 * to the delegate.
 */
public class EmoticonPanelView extends LinearLayout implements View.OnClickListener {

	public interface Delegate {
		void onEmoticonSelected(EmoticonPanelView view, int emoticonId, String emoticonToken);
	}

	public static final String[] TOKENS = { ":)", ":(", ":D", ";)", ":P", ":O", ":*", "<3" };
	private Delegate delegate;

	public EmoticonPanelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < TOKENS.length; i++) {
			// A new row starts at indices 0, 4, 8 and so on; the eight tokens give two full rows,
			// and a ninth would start a third row holding one button.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				addView(row);
			}
			Button button = new Button(context);
			button.setText(TOKENS[i]);
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(this);
			// Width 0 with weight 1 splits each row evenly among its buttons.
			row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void onClick(View v) {
		// The tag set in the constructor is the index into TOKENS.
		int id = ((Integer) v.getTag()).intValue();
		if (delegate != null)
			delegate.onEmoticonSelected(this, id, TOKENS[id]);
	}
}
