/*
 * Single-method callback; FullADActivity passes one to BannerAdView.setDel so notifyChange reveals
 * its layout.
 */
package com.jalvedex.cross.internal;

public interface BannerDelegate {
	public void notifyChange();
}
