/*
 * Checks the login session: who TestHost.start() logs in, switching to another account, a refused
 * or unreachable login, restoring the saved login after a restart, and whether the web pages
 * follow the session. Events is both a PPYSocial.Delegate and an HttpRequest callback. listen
 * registers it with SocialManager; send starts a request, waits for its outcome and unregisters,
 * so seen holds the delegate calls made while the request ran. page opens the home page through
 * WebViewController and fetches it again with the CookieManager's cookies, which shows which user
 * the pages serve.
 */
package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppConfig;
import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.DatabaseManager;
import com.jalvedex.core.HttpRequest;
import com.jalvedex.core.LoginRequest;
import com.jalvedex.core.ReflectUtil;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.web.WebViewController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** Records the SDK's delegate calls and a request's outcome. */
    static final class Events implements PPYSocial.Delegate, HttpRequest.RequestCallback {
        final List<String> seen = new ArrayList<String>();
        /**
         * Null until one of the two request callbacks runs, which is what send waits for.
         */
        String response;

        public void onAccountChanged(int oldUID, int newUID) {
            seen.add("account " + oldUID + "->" + newUID);
        }

        public void onScoreUpdated() {
            seen.add("score");
        }

        public void onSessionUpdated() {
            seen.add("session");
        }

        public void requestFinished(HttpRequest request) {
            response = HttpRequest.getOriginalString(ReflectUtil.utf8String(request.getData(), null));
        }

        public void requestFailed(HttpRequest request, int code) {
            response = "failed " + code;
        }

        static Events listen() {
            Events events = new Events();
            SocialManager.getInstance().addDelegate(events, false);
            return events;
        }

        /**
         * Delegate calls are recorded only if listen ran first; send unregisters this object
         * either way.
         */
        Events send(HttpRequest request) {
            request.setDelegate(this);
            request.start(true);
            TestHost.waitFor(() -> response != null);
            SocialManager.getInstance().removeDelegate(this);
            return this;
        }
    }

    @Test
    public void initializeLogsInAndAnotherAccountsLoginSwitches() throws Exception {
        TestHost.start();
        int player = TestHost.server.addAccount("player1", "secret1");
        UserSession session = UserSession.getInstance();
        // addAccount returns player1's uid and that uid is already the session's, so start()
        // logged in as player1.
        assertEquals(player, session.getUID());
        assertEquals("player1", session.getNickname());
        assertTrue(session.isConnected() && !session.isCasual());
        assertEquals(player, UnitySessionHelper.getUID());
        assertEquals("player1", UnitySessionHelper.getNickname());
        assertEquals(session.getAppID(), UnitySessionHelper.getAppID());
        assertTrue(UnitySessionHelper.isConnected());
        // friend1 is a friend of player1; after the switch to player2 the same check is false.
        assertTrue(session.isFriend(TestHost.server.addAccount("friend1", "secret2")));

        // The page shows the current nickname, so seeing player1 here and player2 after the switch
        // shows that the web session followed the login.
        assertTrue(page().contains("<p>player1</p>"));
        SocialManager.getInstance().setScore(TestHost.game, 40, null);
        TestHost.waitFor(() -> TestHost.server.score(player, null) == 40);
        // A value saved for player1. After the switch, reading it must give the -1 default.
        DatabaseManager.getInstance().sessionDB().kvSaveInt("k_visible_chat", 1, -1);

        int other = TestHost.server.addAccount("player2", "pw2222");
        Events events = Events.listen().send(new LoginRequest("player2", "pw2222"));
        // ret 1 means the login was accepted; a refusal gives -1, as the next test shows.
        assertEquals(1, new JSONObject(events.response).getInt("ret"));
        assertEquals(other, PPYSession.getInstance().getUID());
        assertEquals("player2", UnitySessionHelper.getNickname());
        // The delegate hears the account change from the old uid to the new one, plus a session
        // update.
        assertTrue(events.seen.contains("account " + player + "->" + other));
        assertTrue(events.seen.contains("session"));
        assertFalse(session.isFriend(TestHost.server.addAccount("friend1", "secret2")));
        // nothing of player1's stays: scores, user-scoped databases, the pages' session
        assertEquals(0, session.getScore());
        assertEquals(-1, DatabaseManager.getInstance().sessionDB().kvInt("k_visible_chat", -1));
        assertTrue(page().contains("<p>player2</p>"));
    }

    /** The home page as the WebView of a started WebViewController gets it, with its cookies. */
    private static String page() throws Exception {
        SocialManager.getInstance().show(TestHost.game, 0);
        TestHost.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The page is fetched only after the controller has been set up from the intent, with
        // whatever cookies CookieManager then holds for its url.
        Robolectric.buildActivity(WebViewController.class, intent).setup();
        String url = intent.getStringExtra("url");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void aRefusedLoginKeepsTheSession() throws Exception {
        TestHost.start();
        int player = UserSession.getInstance().getUID();
        // A wrong password gives ret -1 with a nonempty msg, keeps the same uid and calls no
        // delegate.
        Events events = Events.listen().send(new LoginRequest("player1", "wrong"));
        JSONObject answer = new JSONObject(events.response);
        assertEquals(-1, answer.getInt("ret"));
        assertTrue(answer.getString("msg").length() > 0);
        assertEquals(player, UserSession.getInstance().getUID());
        assertTrue(events.seen.isEmpty());
        // the game announces a session change itself
        Events told = Events.listen();
        // fireSessionUpdatedPub produces exactly one session event and nothing else.
        SocialManager.getInstance().fireSessionUpdatedPub();
        SocialManager.getInstance().removeDelegate(told);
        assertEquals(List.of("session"), told.seen);
    }

    @Test
    public void aLoginThatCannotReachTheServerKeepsTheSession() throws Exception {
        TestHost.start();
        // A port from closedPort(), so the login request cannot connect.
        String nowhere = "http://127.0.0.1:" + TestHost.closedPort() + "/social/";
        int player = UserSession.getInstance().getUID();
        URL socialUrl = AppConfig.socialUrl;
        AppConfig.socialUrl = new URL(nowhere);
        try {
            AppRuntime.loginService.tryLogin();
            // isLoggingin is still true right after tryLogin returns, so the attempt runs in the
            // background; the wait ends when it gives up.
            assertTrue(AppRuntime.loginService.isLoggingin());
            TestHost.waitFor(() -> !AppRuntime.loginService.isLoggingin());
        } finally {
            // Restored in finally so that a failed assertion does not leave later code pointing at
            // the closed port.
            AppConfig.socialUrl = socialUrl;
        }
        // The failed attempt leaves the old uid and a connected session.
        assertEquals(player, UserSession.getInstance().getUID());
        assertTrue(UserSession.getInstance().isConnected());
    }

    @Test
    public void aRestartRestoresTheSavedLogin() {
        TestHost.start();
        UserSession session = UserSession.getInstance();
        int uid = session.getUID();
        // Zeroing the uid and nickname first means the values asserted below can only come back
        // from the saved settings.
        session.setUID(0);
        session.setNickname(null);
        // a new process: the session object reads the settings database again
        ReflectionHelpers.setStaticField(UserSession.class, "restoredFor", null);
        assertEquals(uid, UserSession.getInstance().getUID());
        assertEquals("player1", UserSession.getInstance().getNickname());
        assertTrue(UserSession.getInstance().isConnected());
    }
}
