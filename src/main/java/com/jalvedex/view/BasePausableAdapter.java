package com.jalvedex.view;

import android.widget.BaseAdapter;

/**
 * Common base of the SDK's list adapters (ChatAdapter).
 */
public abstract class BasePausableAdapter extends BaseAdapter {
}
