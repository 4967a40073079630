/*
 * Tests how SocialManager routes page requests: the ids of show(), leaderboards, url schemes, the
 * forced welcome, WebViewController loading a page, and the JavaScript bridge that pages call.
 * Requests are checked through started() and page(). These idle the main looper, pop the next
 * activity the application started and assert its class; page() also returns its "url" extra.
 * Other tests in this package reuse both helpers.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UpdateRequestHandler;
import com.jalvedex.core.UserSession;
import com.jalvedex.social.SocialRegistrationActivity;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialPagesTest {
    /**
     * The singleton keeps state across tests, so anything changed through it, such as
     * welcomeEnabled, has to be restored.
     */
    private final SocialManager social = SocialManager.getInstance();

    @Before
    public void setUp() {
        TestHost.start();
    }

    /** The next started activity; its class must be type. */
    static Intent started(Class<?> type) {
        // Idles first so that starts posted to the main looper have happened before the next
        // started activity is taken.
        TestHost.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The page url that the next WebViewController shows. */
    static String page() {
        return started(WebViewController.class).getStringExtra("url");
    }

    static WebView webView(Activity controller) {
        // The WebView is the first child of the activity's content frame.
        return (WebView) ((ViewGroup) controller.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showOpensEachPageAndTheLbsToast() {
        // Each array index is the id passed to show(). "moreapps" appears twice, so two ids open
        // the same page.
        String[] names = {"home", "friends", "photos", "mail", "newavatarnavi", "leaderboard", "localleaderboard", "invite",
                "achievement", "mycircles", "mylocation", "challenge_list", "moreapps", "signup_complete", "moreapps",
                "getpapayas", "findfriends", "request"};
        for (int id = 0; id < names.length; id++) {
            social.show(TestHost.game, id);
            TestHost.idle();
            // Id 10 opens no page: it shows the LBS toast and starts nothing.
            if (id == 10) {
                assertEquals("LBS is not enabled", ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            } else {
                assertTrue(id + ": " + names[id], page().contains("/social/static_" + names[id] + "?"));
            }
        }
        social.show(TestHost.game, 1);
        // The whole tail of the url is checked: the friends page gets tab=friends, and api_key
        // comes last.
        assertTrue(page().endsWith("static_friends?tab=friends&api_key=test-api-key"));
    }

    @Test
    public void leaderboardUrlHomeAndWelcome() {
        social.showLeaderboard(TestHost.game, "week 2 & up", true);
        // The name is percent-encoded, space to %20 and & to %26, so it cannot split the query.
        assertTrue(page().contains("static_leaderboard?name=week%202%20%26%20up&tab=game&"));
        social.showLeaderboard(TestHost.game, null, false);
        Intent local = started(WebViewController.class);
        assertTrue(local.getStringExtra("url").contains("static_localleaderboard?api_key="));
        // A null name with false opens the local leaderboard, not full screen.
        assertEquals(false, local.getBooleanExtra("fullscreen", true));
        social.showURL(TestHost.game, "login://welcome");
        started(SocialRegistrationActivity.class);
        social.showURL(TestHost.game, "lbs://here");
        TestHost.idle();
        assertEquals("LBS is not enabled", ShadowToast.getTextOfLatestToast());
        social.showURL(TestHost.game, "static_invite");
        assertTrue(page().contains("static_invite?api_key="));
        social.showHome(TestHost.game, 7);
        assertTrue(page().contains("static_home?uid=7&tab=home&"));

        // Forced welcome: the server disabled it (payload -2) while the user is logged out.
        UserSession session = UserSession.getInstance();
        String key = session.getSessionKey();
        // Payload -2 turns the welcome off. With no session key, each of the four requests below
        // then starts the registration activity in place of its page.
        social.handleResponse(new JSONArray().put(-2));
        session.setSessionKey(null);
        try {
            social.show(TestHost.game, 0);
            social.showLeaderboard(TestHost.game, "weekly", true);
            social.showURL(TestHost.game, "static_invite");
            social.showLBS(TestHost.game);
            for (int i = 0; i < 4; i++) {
                started(SocialRegistrationActivity.class);
            }
            // A logged-in user gets the page again.
            session.setSessionKey(key);
            social.show(TestHost.game, 0);
            assertTrue(page().contains("static_home?"));
        } finally {
            // The key and the welcome flag are restored even when an assertion fails, since the
            // singleton outlives the test.
            session.setSessionKey(key);
            setWelcomeEnabled();
        }
    }

    private void setWelcomeEnabled() {
        try {
            // Sets the private welcomeEnabled flag back to true through reflection.
            Field field = SocialManager.class.getDeclaredField("welcomeEnabled");
            field.setAccessible(true);
            field.setBoolean(social, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void controllerLoadsThePushedPage() throws Exception {
        // Id 7 opens static_invite, the page name that is saved below.
        social.show(TestHost.game, 7);
        Intent intent = started(WebViewController.class);
        String url = intent.getStringExtra("url");
        WebView view = webView(Robolectric.buildActivity(WebViewController.class, intent).setup().get());
        // With no stored page, the controller loads the url itself.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // Once a page is saved under that name, the controller loads the stored HTML, with the url
        // as its base url.
        UpdateRequestHandler.getInstance().getPageDatabase().savePage("static_invite", "<p>pushed</p>");
        view = webView(Robolectric.buildActivity(WebViewController.class, intent).setup().get());
        assertEquals("<p>pushed</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(url, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void javascriptBridge() throws Exception {
        social.show(TestHost.game, 1);
        WebViewController controller = Robolectric.buildActivity(WebViewController.class, started(WebViewController.class))
                .setup().get();
        // Takes the object that the controller registered under the name "SocialSDK".
        WebScriptBase page = (WebScriptBase) shadowOf(webView(controller)).getJavascriptInterface("SocialSDK");

        // Payload type 1 replaces the friend list; an empty list gives "[]".
        social.handleResponse(new JSONArray("[1, []]"));
        assertEquals("[]", page.listFriends());
        social.handleResponse(new JSONArray("[1, [{\"uid\": 31, \"nickname\": \"bob\"}, {\"uid\": 32, \"nickname\": \"Ann\"},"
                + " {\"uid\": 33, \"nickname\": \"carl\"}]]"));
        // The list is flattened into alternating uid and nickname, ordered here as Ann, bob, carl
        // rather than by uid.
        assertEquals("[32,\"Ann\",31,\"bob\",33,\"carl\"]", page.listFriends());
        assertEquals(1, page.isFriend(31));
        assertEquals(0, page.isFriend(34));
        // Pages call from the WebView's bridge thread; the answer comes from the main thread.
        FutureTask<Integer> fromBridge = new FutureTask<>(() -> page.isFriend(33));
        new Thread(fromBridge).start();
        TestHost.waitFor(fromBridge::isDone);
        assertEquals(1, (int) fromBridge.get());

        ShadowLog.clear();
        page.trackPageView("/friends");
        page.trackEvent("web", "click", "invite", 3);
        // Joins all log messages so one check can find both tracked calls.
        String log = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("page view /friends") && log.contains("event web/click/invite/3"));

        int uid = UserSession.getInstance().getUID();
        page.addIMAccount(2, "me@im.example", "im-7");
        // The IM account goes to the server as a socket message, checked among what this uid sent.
        TestHost.waitFor(() -> TestHost.server.socket().sentBy(uid).toString().contains("[403, 2, me@im.example, im-7]"));

        // Registers a launcher activity for another package so that launchApplication can resolve
        // it by package name.
        ComponentName other = new ComponentName("com.example.othergame", "com.example.othergame.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(other, launcher);
        page.launchApplication(other.getPackageName());
        assertEquals(other, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        page.tryLogin();
        // tryLogin starts a login at once; the wait then sees it finish connected.
        assertTrue(AppRuntime.loginService.isLoggingin());
        TestHost.waitFor(() -> !AppRuntime.loginService.isLoggingin() && UserSession.getInstance().isConnected());

        assertEquals(PackageManager.PERMISSION_GRANTED, RuntimeEnvironment.getApplication().getPackageManager()
                .checkPermission(Manifest.permission.SEND_SMS, RuntimeEnvironment.getApplication().getPackageName()));
        // Sending only asks first: nothing is sent until the alert's positive button is pressed.
        page.sendSMS("5550100", "Join me in this game");
        TestHost.idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Join me in this game", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
