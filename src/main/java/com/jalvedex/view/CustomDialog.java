/*
 * A Dialog with a small Builder that sets an optional title and content view and makes a touch
 * outside cancel the dialog.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Plain dialog around one view; a touch outside closes it.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private View view;
		private CharSequence title;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			// The title feature must be chosen before setContentView below; with no title the
			// window's title area is removed entirely rather than left blank.
			if (title == null)
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			else
				dialog.setTitle(title);
			if (view != null)
				dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}
}
