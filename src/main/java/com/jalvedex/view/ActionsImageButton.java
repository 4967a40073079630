/*
 * An image button with the platform's overflow icon that, on each click, builds a list dialog from
 * the current actions' labels and reports the picked Action to the delegate. The actions and
 * delegate can be replaced at any time; both are read again on each click and when an item is
 * picked.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that lists its actions in a menu when clicked and hands the chosen one to its delegate.
 * payload carries whatever the owner attached (for example the row's card).
 */
public class ActionsImageButton extends ImageButton implements View.OnClickListener {

	public interface Delegate {
		void onActionSelected(ActionsImageButton button, Action action);
	}

	public Object payload;
	private List<Action> actions = new ArrayList<Action>();
	private Delegate delegate;

	public ActionsImageButton(Context context) {
		super(context);
		setImageResource(android.R.drawable.ic_menu_more);
		setOnClickListener(this);
	}

	public void setActions(List<Action> actions) {
		// The list is kept by reference, not copied, so later changes by the caller show up in the
		// next menu.
		this.actions = actions;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void onClick(View v) {
		CharSequence[] labels = new CharSequence[actions.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = actions.get(i).label;
		new AlertDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into labels, and labels were filled in the same order as
				// actions, so it picks the matching Action.
				if (delegate != null)
					delegate.onActionSelected(ActionsImageButton.this, actions.get(which));
			}
		}).show();
	}
}
