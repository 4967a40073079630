/*
 * Tests for overlay messages, both those created with SocialManager.createOverlayMessage and those
 * the server pushes through handleResponse payloads. Overlays are found among the views that
 * Robolectric's shadow window manager holds. Their gravity and y offset come from the window
 * layout params, and their lifetime is checked by idling the main looper for exact durations.
 * Clicking an overlay runs its listener or opens its page, and removes the window.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppConfig;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlaySecondTitleMessageView;
import com.jalvedex.view.OverlayTitleMessageView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private String image;

    @Before
    public void setUp() {
        TestHost.start();
        // Built after TestHost.start so that the logged-in uid is known; the overlays load this
        // avatar from the test server.
        image = AppConfig.socialUrlString + "getavatarhead?uid=" + UserSession.getInstance().getUID();
    }

    /** The overlay window of the type, or null. */
    private static <T extends View> T overlay(Class<T> type) {
        Object windows = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns the first window of the given class, or null when there is none, which tests use
        // to check that an overlay was removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static void place(View view, int gravity, int offset) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(gravity, params.gravity);
        // Offsets pass through PapayaUtils.rp, so the expected y is scaled the same way rather
        // than compared raw.
        assertEquals(PapayaUtils.rp(offset), params.y);
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void createdOverlayShowsImageAndTextAndTakesClicks() {
        // A one-element array lets the click listener lambda count clicks.
        int[] clicks = new int[1];
        OverlayMessage message = SocialManager.getInstance().createOverlayMessage(image, "Ann sent you a gift", v -> clicks[0]++);
        // Creating the message adds no window; only show() does.
        assertNull(overlay(OverlayTitleMessageView.class));
        message.show(0, Gravity.TOP, 10);
        OverlayTitleMessageView<?> view = overlay(OverlayTitleMessageView.class);
        place(view, Gravity.TOP, 10);
        assertEquals("Ann sent you a gift", view.getTextView().getText().toString());
        LazyImageView avatar = (LazyImageView) view.getImageView();
        assertEquals(image, avatar.getImageUrl());
        // The LazyImageView loads its drawable asynchronously from the test server, hence the
        // wait.
        TestHost.waitFor(() -> avatar.getDrawable() != null);

        // Shown with 0 as its first argument, the overlay is still up after a minute of looper
        // time; only the click below removes it.
        elapse(60000);
        assertTrue(message.isShowing());
        view.performClick();
        assertEquals(1, clicks[0]);
        assertFalse(message.isShowing());
        assertNull(overlay(OverlayTitleMessageView.class));
    }

    @Test
    public void serverPayloadsShowTimedOverlays() throws Exception {
        SocialManager social = SocialManager.getInstance();
        // A type-6 payload carries image, text, page, duration in milliseconds, position and
        // offset in that order.
        social.handleResponse(new JSONArray().put(6).put(image).put("You got 5 coins").put("static_getpapayas").put(4000).put("top").put(30));
        OverlayTitleMessageView<?> message = overlay(OverlayTitleMessageView.class);
        assertEquals("You got 5 coins", message.getTextView().getText().toString());
        assertEquals(image, ((LazyImageView) message.getImageView()).getImageUrl());
        place(message, Gravity.TOP, 30);
        // At 3999 ms the same overlay is still shown; one more millisecond removes it, so the
        // duration is exact.
        elapse(3999);
        assertEquals(message, overlay(OverlayTitleMessageView.class));
        elapse(1);
        assertNull(overlay(OverlayTitleMessageView.class));

        // Defaults: 5 s at the bottom, 100 from the edge.
        social.handleResponse(new JSONArray().put(6).put(image).put("Welcome back"));
        place(overlay(OverlayTitleMessageView.class), Gravity.BOTTOM, 100);
        elapse(5000);
        assertNull(overlay(OverlayTitleMessageView.class));

        // A type-5 payload adds a title before the image; its last element, "game", becomes the
        // tab of the opened page.
        social.handleResponse(new JSONArray("[5, \"Challenge\", \"" + image + "\", \"Bob beat your score\", \"static_challenge_list\","
                + " 2000, \"center\", \"game\"]"));
        OverlaySecondTitleMessageView<?> titled = overlay(OverlaySecondTitleMessageView.class);
        assertEquals("Challenge", titled.getTitleView().getText().toString());
        assertEquals("Bob beat your score", titled.getTextView().getText().toString());
        // The payload gives no offset, and the centered overlay sits at 90.
        place(titled, Gravity.CENTER, 90);
        // The click removes the overlay and opens its page with the tab from the payload.
        titled.performClick();
        assertNull(overlay(OverlaySecondTitleMessageView.class));
        assertTrue(SocialPagesTest.page().contains("/social/static_challenge_list?tab=game&"));
    }
}
