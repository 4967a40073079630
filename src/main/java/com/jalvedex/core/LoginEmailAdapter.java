/*
 * Plain ArrayAdapter holding LoginDialog's mail-domain suggestions for its username box.
 */
package com.jalvedex.core;

import android.content.Context;
import android.widget.ArrayAdapter;

final class LoginEmailAdapter extends ArrayAdapter<String> {

	LoginEmailAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
	}
}
