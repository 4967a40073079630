/*
 * Robolectric tests for the news banner view and the logo badge view, run against the shared
 * TestHost server and session. Each test starts TestHost, posts news or challenges through
 * SocialManager, and waits until the server has recorded them. It then builds the view and polls
 * its widgets, or its private fields read with ReflectionHelpers, until the asynchronous load has
 * landed. Idling the main looper advances time, which drives the banner's rotation. Taps are
 * checked through the next activity the application started and its "url" extra.
 */
package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.LoginRequest;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.standin.SocialServer;
import com.jalvedex.web.WebViewController;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Adds an account whose name is unique per call, because of the nanoTime suffix, and logs into
     * it through SessionTest.Events. The session moves to an account with no news and no
     * notifications, which tests use both as an empty start and to see views follow an account
     * switch.
     */
    private static void loginAsNewAccount() {
        String name = "new" + System.nanoTime();
        TestHost.server.addAccount(name, "pw1234");
        new SessionTest.Events().send(new LoginRequest(name, "pw1234"));
    }

    /**
     * Reads the child the switcher reports as current; used where a single message matters.
     */
    private static String shown(TextSwitcher switcher) {
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    /** The texts of both views of the switcher (Robolectric's switcher keeps its own current child). */
    private static String texts(TextSwitcher switcher) {
        // Joins both children with "|" so a check holds whichever child has the newest item, e.g.
        // "player1: news 3|player1: news 4".
        return ((TextView) switcher.getChildAt(0)).getText() + "|" + ((TextView) switcher.getChildAt(1)).getText();
    }

    @Test
    public void feedViewShowsTheCountAndRotatesTheItems() {
        TestHost.start();
        SocialServer server = TestHost.server;
        int uid = UserSession.getInstance().getUID();
        int posted = server.newsOf(uid).size();
        for (int i = 0; i < 10; i++) {
            SocialManager.getInstance().postNewsfeed("news " + i, null, null);
        }
        // Waits on the server's count rather than on the post calls, so the feed built next
        // fetches all ten new items.
        TestHost.waitFor(() -> server.newsOf(uid).size() == posted + 10);
        PPYFeedView feed = new PPYFeedView(TestHost.game);
        TextView count = feed.findViewById(ResourceIds.id("bannumber"));
        TextSwitcher text = feed.findViewById(ResourceIds.id("bantext"));
        // The view loads asynchronously, so both the visible count and a rotated-in item are
        // awaited before any assertion.
        TestHost.waitFor(() -> count.getVisibility() == View.VISIBLE && texts(text).contains("player1: news "));
        // With ten or more items the count reads "9+" rather than the number.
        assertEquals("9+", count.getText().toString());
        String before = texts(text);
        // Four seconds of main-looper time give at least one rotation, so the pair of texts must
        // differ from the one taken before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotEquals(before, texts(text));
        assertTrue(texts(text), texts(text).contains("player1: "));
    }

    private static JSONObject[] items(PPYFeedView feed) {
        // The private newsItems array is null until the first load finishes; tests use that as
        // their readiness signal.
        return ReflectionHelpers.getField(feed, "newsItems");
    }

    @Test
    public void aFeedWithoutItemsShowsTheWelcome() {
        TestHost.start();
        int uid = UserSession.getInstance().getUID();
        SocialManager.getInstance().postNewsfeed("before the switch", null, null);
        TestHost.waitFor(() -> !TestHost.server.newsOf(uid).isEmpty());
        PPYFeedView feed = new PPYFeedView(TestHost.game);
        // Waiting for a non-empty list first means the later wait for zero items can only pass
        // after a reload.
        TestHost.waitFor(() -> items(feed) != null && items(feed).length > 0);
        // the feed follows an account switch: the new account has no items
        loginAsNewAccount();
        // The feed refetches for the newly logged-in account, whose list is empty.
        TestHost.waitFor(() -> items(feed).length == 0);
        assertEquals(View.GONE, feed.findViewById(ResourceIds.id("bannumber")).getVisibility());
        // An empty feed hides the count and shows the welcome string in place of news.
        assertEquals(AppContext.getString("papaya_welcome"), shown(feed.findViewById(ResourceIds.id("bantext"))));
    }

    @Test
    public void recommendedFriendsItemOpensTheFriendsTab() {
        TestHost.start();
        // A fresh account makes the posted item the only one, so waiting for a size of exactly 1
        // is exact.
        loginAsNewAccount();
        int uid = UserSession.getInstance().getUID();
        // The extra argument 2 gives the item the kind that this test expects to open the friends
        // tab.
        SocialManager.getInstance().postNewsfeed("meet them", null, 2, null);
        TestHost.waitFor(() -> TestHost.server.newsOf(uid).size() == 1);
        PPYFeedView feed = new PPYFeedView(TestHost.game);
        TestHost.waitFor(() -> ReflectionHelpers.getField(feed, "newsItems") != null);
        // Idles long enough for the item to rotate into view before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextSwitcher text = feed.findViewById(ResourceIds.id("bantext"));
        assertTrue(shown(text), shown(text).endsWith("meet them"));
        text.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getStringExtra("url"), started.getStringExtra("url").contains("static_home?tab=friends"));
    }

    @Test
    public void aTapBeforeTheFirstItemRotatesInOpensHome() {
        TestHost.start();
        PPYFeedView feed = new PPYFeedView(TestHost.game);
        // Feeds the view a payload directly: the first element gives the count and the second the
        // item. The tap comes before any rotation, so home opens rather than the item's url.
        feed.receivData("[{\"newslen\":1},{\"newsformat\":0,\"message\":\"hi\",\"tabname\":\"\",\"url\":\"x\"}]");
        feed.findViewById(ResourceIds.id("bantext")).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getStringExtra("url"), started.getStringExtra("url").contains("static_home"));
    }

    private static void awaitBadge(PPYLogoView logo, String text, boolean shown) {
        // Waits until the requesting flag clears, i.e. the unread-count request has finished, so
        // badgeText and showBadge are not read mid-request.
        TestHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(logo, "requesting"));
        assertEquals(text, ReflectionHelpers.getField(logo, "badgeText"));
        assertEquals(shown, ReflectionHelpers.getField(logo, "showBadge"));
    }

    @Test
    public void logoViewShowsTheUnreadCountWithin0To99AndOpensHome() {
        TestHost.start();
        SocialServer server = TestHost.server;
        int me = UserSession.getInstance().getUID();
        PPYLogoView logo = new PPYLogoView(TestHost.game);
        int unread = server.unread(me);
        // The badge text is the unread count capped at 99 and shown only when above zero, e.g. 3
        // unread gives "3" shown, 0 gives "0" hidden.
        awaitBadge(logo, String.valueOf(Math.min(99, unread)), unread > 0);

        // more than 99 pending challenges show as 99
        QueryTest.Answers answers = new QueryTest.Answers();
        // Sends 100 minus the current unread count challenges to the user's own uid, lifting the
        // count to at least 100.
        for (int i = unread; i < 100; i++) {
            SocialManager.getInstance().sendChallenge(TestHost.game, new PPYSocialChallengeRecord(1, me, "try " + i, ""), answers);
        }
        TestHost.waitFor(() -> server.unread(me) >= 100);
        // Clears the invalidation flag so the later check sees only the redraw caused by this
        // update.
        shadowOf(logo).clearWasInvalidated();
        // Triggers a fresh count request; the badge then reads "99" however far the count went
        // past it.
        logo.onSessionUpdated();
        awaitBadge(logo, "99", true);
        // the new count is drawn at once
        assertTrue(shadowOf(logo).wasInvalidated());

        // another account without notifications hides the badge
        loginAsNewAccount();
        // No explicit update call here: the logo follows the account switch on its own and hides
        // the badge for zero.
        awaitBadge(logo, "0", false);

        logo.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A tap opens WebViewController on the home page.
        assertEquals(WebViewController.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("url"), started.getStringExtra("url").contains("static_home"));

        // a logo built with a style draws its image
        logo = new PPYLogoView(TestHost.game, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ppy_banner_logo").build(), 0);
        // The view is laid out at 48 by 48 and drawn onto a bitmap; the check is that drawing the
        // styled image completes without throwing.
        logo.layout(0, 0, 48, 48);
        logo.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }
}
