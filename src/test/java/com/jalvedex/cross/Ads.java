/*
 * Shared set-up for the cross tests. game() starts one AdServer the first time and reuses it for
 * the rest of the JVM, destroys the previous test's CrossPromotion, points CPConfig at the server,
 * resets the SDK's static fields and returns a fresh Activity. start() builds the CrossPromotion
 * and waits for its lookup threads. game() must come before start(), since start() reads server.
 */
package com.jalvedex.cross;

import android.app.Activity;

import com.jalvedex.cross.cache.Cache;
import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.utils.DownloadPanelImage;
import com.jalvedex.cross.utils.GetURLUtils;
import com.jalvedex.standin.AdServer;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** Cross tests' start-up: one stand-in ad server per JVM, a fresh game and fresh SDK state per test. */
final class Ads {
	/**
	 * Created once per JVM and never stopped, so its port stays valid for every test.
	 */
	static AdServer server;
	/**
	 * Kept so the next game() can destroy it before the static state is reset.
	 */
	static CrossPromotion last;

	private Ads() {
	}

	/** Points the SDK at the stand-in and clears what an earlier test left in its static state. */
	static Activity game() throws Exception {
		if (server == null) {
			server = new AdServer();
			server.start();
		}
		if (last != null)
			last.destroy();
		CPConfig.HOST = "http://127.0.0.1:" + server.port();
		// Token and all URLs are cleared so each test's start() has to fetch them from the server
		// again.
		CPConfig.TOKEN = CPConfig.BANNER_URL = CPConfig.PANEL_URL = CPConfig.PANEL_REQUEST_URL = null;
		GetURLUtils.IS_REQUEST = false;
		FullADActivity.setDel(null);
		BannerAdView.cache = null;
		// Nulling the singleton fields by reflection makes the next getInstance() of Cache and
		// DownloadPanelImage build a new instance instead of reusing one from an earlier test.
		clear(Cache.class, "cache");
		clear(DownloadPanelImage.class, "instance");
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The game's start call; returns once its token lookup has finished. */
	static CrossPromotion start(Activity game, String secret, int adType, int panelType)
			throws InterruptedException {
		last = new CrossPromotion(game, server.appId(), secret, adType, panelType);
		// Lookup threads are picked by class name, so any Thread subclass nested in CrossPromotion
		// matches. Each is joined for at most 30 seconds, so a hanging lookup delays the test but
		// can't block it forever; threads started after this scan are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(CrossPromotion.class.getName()))
				t.join(30000);
		}
		return last;
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The receiver is null because both fields are static.
		f.set(null, null);
	}
}
