/*
 * Extends the Unity player activity and, on creation, shows a horizontal LinearLayout holding one
 * BannerAdView of type 12, sized wrap-content wide and 70 pixels high.
 */
package com.jalvedex.cross.internal;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvedex.cross.promotion.BannerAdView;
import com.unity3d.player.UnityPlayerActivity;

public class BannerAdViewActivity extends UnityPlayerActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout subLayout = new LinearLayout(this);
		BannerAdView banner = new BannerAdView(this,12,true);
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,70));
		subLayout.addView(banner);
		// Called after super.onCreate, so it replaces any content view set there.
		setContentView(subLayout);
	}
}
