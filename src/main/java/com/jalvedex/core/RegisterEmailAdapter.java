/*
 * Plain ArrayAdapter holding RegisterDialog's mail-domain suggestions for its account box.
 */
package com.jalvedex.core;

import android.content.Context;
import android.widget.ArrayAdapter;

final class RegisterEmailAdapter extends ArrayAdapter<String> {

	RegisterEmailAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
	}
}
