/*
 * A TextView that adds nothing, built only through layout inflation since it has just the
 * attribute constructor.
 */
package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Title text of the account dialogs; its text is set at run time.
 */
public class DynamicTextView extends TextView {

	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
