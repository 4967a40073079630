/*
 * Tests the banner view, the banner activity, the choice of cache directory and the panel dialog
 * against the AdServer that Ads sets up. A banner fetches its entry list, caches each image in
 * BannerAdView.cache and moves to the next entry after each click; a click opens the entry's
 * click_url with the token appended. Loading starts only once the banner is attached to a window.
 * The work runs on background threads, so the tests wait with TestHost.waitFor.
 */
package com.jalvedex.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvedex.TestHost;
import com.jalvedex.cross.cache.Cache;
import com.jalvedex.cross.internal.BannerAdViewActivity;
import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.view.PanelDialog;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

	@Test
	public void bannerCyclesItsListCachingEachImageOnceAndOpensClicksWithTheToken() throws Exception {
		Activity game = Ads.game();
		Ads.start(game, Ads.server.secret(), 1, 21);
		BannerAdView banner = new BannerAdView(game, 12, false);
		game.setContentView(banner); // on screen: its views may be changed on the UI thread only
		// The click listener appears only once the first entry is shown, so waiting for it means
		// the list and the first image are ready.
		TestHost.waitFor(() -> shadowOf(banner).getOnClickListener() != null);
		JSONObject[] list = banner.getArray();
		assertTrue(list.length > 1);
		File first = BannerAdView.cache.getCacheFile(list[0].getString("url"));
		// A distinct modification time on the first cached image lets the end of the test show the
		// file was not rewritten when the banner came back to that entry.
		first.setLastModified(1000000000000L);

		// Each click opens the shown entry and, without auto refresh, moves on to the next one.
		for (int i = 0; i <= list.length; i++) {
			JSONObject shown = list[i % list.length];
			assertTrue(shown.getString("url").contains("type=12"));
			View.OnClickListener before = shadowOf(banner).getOnClickListener();
			banner.performClick();
			Intent open = shadowOf(game).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(shown.getString("click_url") + "&token=" + CPConfig.TOKEN, open.getDataString());
			// Showing the next entry sets a new listener, so waiting for the change keeps the next
			// pass from clicking the old entry.
			TestHost.waitFor(() -> shadowOf(banner).getOnClickListener() != before);
		}
		assertEquals(1000000000000L, first.lastModified());
		for (JSONObject entry : list)
			assertTrue(BannerAdView.cache.exists(entry.getString("url")));
	}

	@Test
	public void bannerOffScreenLoadsNothingUntilAttached() throws Exception {
		Activity game = Ads.game();
		Ads.start(game, Ads.server.secret(), 1, 21);
		BannerAdView banner = new BannerAdView(game, 12, true);
		TestHost.waitFor(() -> banner.getArray() != null);
		// A plain sleep because there is no event to wait for when nothing should happen; it gives
		// the background threads time in which loading would have started.
		Thread.sleep(1000); // nothing to wait for: loading would have begun by now
		// Idling runs any work already posted to the UI thread, so a background that such work
		// would set shows up in the check below.
		TestHost.idle();
		assertNull(banner.getBackground());
		assertFalse(BannerAdView.cache.exists(banner.getArray()[0].getString("url")));
		game.setContentView(banner);
		TestHost.waitFor(() -> banner.getBackground() != null);
	}

	/** A cache that an earlier start left on external storage is used again. */
	@Test
	public void cacheStaysOnExternalStorageThatHoldsIt() throws Exception {
		// Only the context is set and no start() runs, so the cache directory is chosen without
		// any server lookup.
		CrossPromotion.ctx = Ads.game();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A non-empty "ppy_cross" directory on mounted external storage is what Cache must pick up
		// again as its directory.
		File dir = new File(Environment.getExternalStorageDirectory(), "ppy_cross");
		dir.mkdirs();
		new File(dir, "saved").createNewFile();
		assertEquals(dir, Cache.getInstance().getCacheDir());
	}

	@Test
	public void bannerActivityStartsWithItsBanner() throws Exception {
		Activity game = Ads.game();
		Ads.start(game, Ads.server.secret(), 1, 21);
		BannerAdViewActivity activity = Robolectric.buildActivity(BannerAdViewActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is the first child of the first child of the content view.
		BannerAdView shown = (BannerAdView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(70, shown.getLayoutParams().height);
		TestHost.waitFor(() -> shown.getBackground() != null);
		assertTrue(shown.getArray()[0].getString("url").contains("type=12"));
	}

	@Test
	public void panelDialogShowsThePageAndBackClosesIt() throws Exception {
		Activity game = Ads.game();
		Ads.start(game, Ads.server.secret(), 1, 21);
		PanelDialog dialog = new PanelDialog(game, CPConfig.PANEL_URL);
		dialog.show();
		// The dialog's WebView is found by walking its decor view, since the dialog gives no
		// direct handle to it.
		WebView web = find(dialog.getWindow().getDecorView());
		TestHost.waitFor(() -> CPConfig.PANEL_URL.equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(dialog.isShowing());
		// Returning true means the dialog consumed the back key and dismissed itself.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search that returns the first WebView it meets, or null when the tree has none.
	 */
	private static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		}
		return null;
	}
}
