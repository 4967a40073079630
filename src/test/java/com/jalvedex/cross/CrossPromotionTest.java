/*
 * Tests CrossPromotion's start and display paths: connecting only with the right secret, retrying
 * a failed token lookup when an ad is shown, keeping network work off the calling thread,
 * surviving failed panel image loads, the full-screen ad activity and its close message to Unity,
 * and the panel activity's layout in portrait and landscape. Most tests reach the AdServer through
 * Ads; some point CPConfig.HOST at a closed port, a silent socket or a bare HttpServer to make a
 * lookup fail in a chosen way. Each test calls Ads.game() first, since that resets the SDK's
 * static state.
 */
package com.jalvedex.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalvedex.TestHost;
import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.utils.DownloadPanelImage;
import com.jalvedex.cross.view.DashedLineView;
import com.jalvedex.cross.view.MajorADView;
import com.jalvedex.cross.view.MajorADViewLandscape;
import com.jalvedex.cross.view.WebViewLayout;
import com.unity3d.player.UnityPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {

	@Test
	public void startConnectsOnlyWithTheAppsSecret() throws Exception {
		Activity game = Ads.game();
		// A wrong secret leaves cp unconnected and the URLs null; the second start with the right
		// secret on the same game must then connect, so a failed start doesn't block a later one.
		CrossPromotion cp = Ads.start(game, "not-the-secret", 1, 21);
		assertFalse(cp.isConnect());
		assertNull(CPConfig.BANNER_URL);

		cp = Ads.start(game, Ads.server.secret(), 1, 21);
		assertTrue(cp.isConnect());
		// The URL templates keep their {1} placeholder exactly as the server sent them.
		assertTrue(CPConfig.BANNER_URL.contains("{1}"));
		assertTrue(CPConfig.PANEL_REQUEST_URL.contains("{1}"));
		assertTrue(CPConfig.TIME_OUT > 0);
	}

	@Test
	public void aFailedLookupIsRetriedWhenTheAdIsShown() throws Exception {
		Activity game = Ads.game();
		String host = CPConfig.HOST;
		// Nothing listens on this port, so the start lookup fails at once with a refused
		// connection.
		CPConfig.HOST = "http://127.0.0.1:" + TestHost.closedPort();
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 1, 21);
		cp.showFullScreenAd(game);
		// Showing the ad retries the lookup; with the port still closed it fails again, shows one
		// toast and starts no activity.
		TestHost.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertFalse(cp.isConnect());
		assertEquals("Network connection failed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());

		// Back on the real server, the next show retries, connects and starts FullADActivity; on
		// this path the intent carries isFull false, whereas showAd below expects true after a
		// start that connected.
		CPConfig.HOST = host;
		cp.showFullScreenAd(game);
		TestHost.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		assertTrue(cp.isConnect());
		Intent ad = shadowOf(game).getNextStartedActivity();
		assertEquals(FullADActivity.class.getName(), ad.getComponent().getClassName());
		assertFalse(ad.getBooleanExtra("isFull", true));
	}

	@Test
	public void aTokenWithoutPanelListLeavesLaterLookupsOpen() throws Exception {
		Activity game = Ads.game();
		String host = CPConfig.HOST;
		// Answers every request with a token but no panel list, so start gets only part of what it
		// asks for.
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", ex -> {
			byte[] body = "{\"ret\":0,\"data\":{\"token\":\"t\"}}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bare.start();
		CPConfig.HOST = "http://127.0.0.1:" + bare.getAddress().getPort();
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 0, 21);
		// Stopped right after start, so any later lookup has to go to the AdServer once HOST is
		// restored.
		bare.stop(0);

		CPConfig.HOST = host;
		cp.showFullScreenAd(game);
		// Waiting for either outcome makes a wrong result fail on the assertion below rather than
		// as a timeout.
		TestHost.waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(FullADActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	/** A lookup that the ad or panel needs runs off the game's thread: the host takes it but answers only by closing. */
	@Test
	public void showingWithoutURLsLeavesTheGameThreadFree() throws Exception {
		Activity game = Ads.game();
		CPConfig.HOST = "http://127.0.0.1:" + TestHost.closedPort();
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 0, 21);
		// The toast count is cumulative, so the second call waits for 2 because the first call's
		// toast is still counted.
		showSilent(() -> cp.showFullScreenAd(game), 1);
		showSilent(() -> cp.showPanel(game, 0), 2);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	private static void showSilent(Runnable show, int toasts) throws Exception {
		// The socket never accepts: the backlog of 5 lets the client's connect complete in the OS
		// queue, but no reply ever comes until the timer closes the socket after 3 seconds and the
		// lookup fails.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		CPConfig.HOST = "http://127.0.0.1:" + silent.getLocalPort();
		new Timer().schedule(new TimerTask() {
			public void run() {
				try {
					silent.close();
				} catch (IOException e) {
				}
			}
		}, 3000);
		show.run();
		// If show.run() did the lookup on this thread it would return only after the timer had
		// closed the socket, so a still-open socket shows the lookup runs elsewhere.
		assertFalse(silent.isClosed());
		TestHost.waitFor(() -> ShadowToast.shownToastCount() == toasts);
		assertEquals("Network connection failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void panelImagesThatFailToLoadCrashNothing() throws Exception {
		CrossPromotion.ctx = Ads.game();
		// With nothing listening, every panel image download fails.
		CPConfig.HOST = "http://127.0.0.1:" + TestHost.closedPort();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run; the
		// previous handler is restored in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			DownloadPanelImage.getInstance();
			// DownloadPanelImage's threads are picked by class name and joined for at most 30
			// seconds each, so failures they throw are collected before the check.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().startsWith(DownloadPanelImage.class.getName()))
					t.join(30000);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with "[]" puts any collected exceptions into the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void fullScreenAdShowsWithItsBannerAndClosesOnce() throws Exception {
		Activity game = Ads.game();
		game.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 1, 21);
		cp.setFullAdCloseDelegateForUnity("Game", "OnAdClosed");
		// Messages already queued are counted so that only the ones sent during this test are
		// checked.
		int sent = UnityPlayer.messages.size();

		ActivityController<FullADActivity> shown = showAd(cp, game);
		FullADActivity ad = shown.get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		// After create alone the ad's frame is invisible; it turns visible only once the activity
		// is started, resumed and visible and its banner has loaded.
		assertEquals(View.INVISIBLE, frame.getVisibility());
		shown.start().resume().visible();
		TestHost.waitFor(() -> frame.getVisibility() == View.VISIBLE);
		assertNotNull(frame.getChildAt(0).getBackground()); // the banner's image
		// Child 0 is the banner, child 1 the close image clicked later, and child 2 a
		// DashedLineView.
		assertTrue(frame.getChildAt(2) instanceof DashedLineView);
		assertTrue(ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ad.isFinishing());
		// Back sends exactly one message to the Unity delegate: the object and method set above
		// plus "ad close".
		assertEquals(sent + 1, UnityPlayer.messages.size());
		assertEquals("[Game, OnAdClosed, ad close]",
				Arrays.toString(UnityPlayer.messages.get(sent)));

		FullADActivity again = showAd(cp, game).start().resume().visible().get();
		ViewGroup frame2 = (ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
		TestHost.waitFor(() -> ((ImageView) frame2.getChildAt(1)).getDrawable() != null);
		// Closing the second ad by its close image finishes it but leaves the count at sent + 1,
		// so only the first close sends a message.
		frame2.getChildAt(1).performClick();
		assertTrue(again.isFinishing());
		assertEquals(sent + 1, UnityPlayer.messages.size());
	}

	/** Opens the ad as the game does; the activity is only created (the main looper not idled). */
	private static ActivityController<FullADActivity> showAd(CrossPromotion cp, Activity game) {
		// The started activity is only recorded on the game's shadow; building FullADActivity from
		// that intent lets the caller drive each lifecycle step.
		cp.showFullScreenAd(game);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("isFull", false));
		return Robolectric.buildActivity(FullADActivity.class, intent).create();
	}

	@Test
	public void panelShowsAPortraitGridAndSlidesOutOnBack() throws Exception {
		Activity game = Ads.game();
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 0, 21);
		WebViewLayout panel = showPanel(cp, game);
		assertTrue(panel.getChildAt(0) instanceof MajorADView);
		// The portrait main view's creative must keep a 421:206 shape.
		assertImageBox(panel.getChildAt(0), 421, 206);
		View[] cells = { panel.getChildAt(1), panel.getChildAt(2), panel.getChildAt(3), panel.getChildAt(4) };
		// Cells 0 and 2 share a column, 0 and 1 share a row and 2 lies below 0, which makes a 2x2
		// grid.
		assertEquals(cells[0].getLeft(), cells[2].getLeft());
		assertEquals(cells[0].getTop(), cells[1].getTop());
		assertTrue(cells[2].getTop() > cells[0].getTop());

		// a tap opens the game's page on the ad server
		NewPanelActivity activity = (NewPanelActivity) panel.getContext();
		cells[0].performClick();
		String open = shadowOf(activity).getNextStartedActivity().getDataString();
		HttpURLConnection page = (HttpURLConnection) new URL(open).openConnection();
		assertEquals(200, page.getResponseCode());
		String html = new String(page.getInputStream().readAllBytes(), "UTF-8");
		// The page opened for the first cell must contain the name of entry 1 of the panel array.
		assertTrue(html, html.contains(DownloadPanelImage.getInstance().getArray()[1].getString("name")));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Back is consumed but doesn't finish at once; only after a second of main looper time has
		// passed does the activity finish.
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePanelShowsARow() throws Exception {
		Activity game = Ads.game();
		// Under the "land" qualifier and these start types the main view is MajorADViewLandscape.
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 2, 20);
		WebViewLayout panel = showPanel(cp, game);
		assertTrue(panel.getChildAt(0) instanceof MajorADViewLandscape);
		assertImageBox(panel.getChildAt(0), 454, 222);
		// Cells 1 to 4 share a top and move strictly right, which makes one row.
		for (int i = 2; i <= 4; i++) {
			assertEquals(panel.getChildAt(1).getTop(), panel.getChildAt(i).getTop());
			assertTrue(panel.getChildAt(i).getLeft() > panel.getChildAt(i - 1).getLeft());
		}
	}

	@Test
	public void panelWithoutDataSaysSo() throws Exception {
		Activity game = Ads.game();
		CrossPromotion cp = Ads.start(game, Ads.server.secret(), 1, 21);
		// With these start types there is no panel data, so showPanel only toasts and starts
		// nothing.
		cp.showPanel(game, 0);
		assertEquals("Can't get the panel data", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	/** The main view draws its creative in a box of the given shape. */
	private static void assertImageBox(View major, float w, float h) {
		// Robolectric's canvas records draw calls as text; waiting until it mentions a height
		// means the creative has been drawn.
		TestHost.waitFor(() -> draw(major).contains(" with height="));
		Matcher m = Pattern.compile("with height=([0-9.]+) and width=([0-9.]+)").matcher(draw(major));
		assertTrue(m.find());
		// The drawn height must equal width × h / w within 1.5 px; with a 421:206 box and a width
		// of 421, the height must be about 206.
		assertEquals(Float.parseFloat(m.group(2)) * h / w, Float.parseFloat(m.group(1)), 1.5);
	}

	private static String draw(View v) {
		Canvas canvas = new Canvas();
		v.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	private static WebViewLayout showPanel(CrossPromotion cp, Activity game) {
		// showPanel with no data only toasts, so the panel list has to be loaded first.
		TestHost.waitFor(() -> DownloadPanelImage.getInstance().getArray() != null);
		cp.showPanel(game, 0);
		Intent intent = shadowOf(game).getNextStartedActivity();
		// setup() runs create through resume, and idle then flushes posted work so the panel's
		// children have their positions.
		NewPanelActivity activity = Robolectric.buildActivity(NewPanelActivity.class, intent).setup().get();
		TestHost.idle();
		return find(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first WebViewLayout it meets, or null when the tree has
	 * none.
	 */
	private static WebViewLayout find(View v) {
		if (v instanceof WebViewLayout)
			return (WebViewLayout) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebViewLayout w = find(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		}
		return null;
	}
}
