/*
 * A bare View that stores an app id set by setApp and returns it from getAppID; it draws nothing
 * beyond what the base View does.
 */
package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Icon of the app a chat message came from (ppy_message_friend). It only keeps the app id; the
 * owner reads it back on click to open the app's url.
 */
public class AppIconView extends View {

	private int appId;

	public AppIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getAppID() {
		return appId;
	}

	public void setApp(int appId) {
		this.appId = appId;
	}
}
