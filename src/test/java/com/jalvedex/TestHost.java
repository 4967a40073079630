/*
 * Sets up every test: one local social server per JVM with two friended accounts, then, once per
 * Robolectric application, an account cache file, a game Activity and SDK initialization that ends
 * logged in. start must run before anything reads server or game, and it is meant to be called
 * from each test's setup. waitFor and idle drive the main looper, so the SDK's posted callbacks
 * run on the test thread while its socket work runs on other threads. closedPort gives connection
 * tests a port with no listener.
 */
package com.jalvedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.HostConstants;
import com.jalvedex.core.UserSession;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.standin.SocialServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test start-up: one stand-in social server per JVM, and per test (Robolectric gives each
 * test a new application) a game Activity that initializes the SDK and logs in as the registered
 * test player "player1" (password "secret1"), whose friend is "friend1" (password "secret2").
 */
public final class TestHost {
    /**
     * Static so that it outlives each test's fresh application; it is created and started only on
     * the first start call in a JVM.
     */
    public static SocialServer server;
    /**
     * Rebuilt whenever the current application differs from the one that created it, since
     * Robolectric gives each test a new application.
     */
    public static Activity game;

    private TestHost() {
    }

    public static void start() {
        // The two accounts and their friendship are registered only with the first server, so
        // later tests find them already present.
        if (server == null) {
            SocialServer started = new SocialServer();
            started.start();
            started.makeFriends(started.addAccount("player1", "secret1"), started.addAccount("friend1", "secret2"));
            server = started;
        }
        // Set before the early return, so every test points the SDK at the loopback server's port,
        // including tests that reuse game.
        HostConstants.defaultHost = "127.0.0.1";
        HostConstants.defaultWebUrl = "http://127.0.0.1:" + server.port() + "/";
        if (game != null && game.getApplication() == RuntimeEnvironment.getApplication()) {
            return;
        }
        // A returning player: the account cache the server gave this device earlier.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), HostConstants.cacheFileName);
        // Written before the Activity is built and the SDK is initialized, so the cache is already
        // on disk when initialization runs; any write failure fails the test as an AssertionError.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(server.accountCache("player1", "secret1").getBytes("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PPYSocial.initialize(game, new TestConfig());
        // Tests begin only after login has finished, the user session is connected and the session
        // reports logged in.
        waitFor(() -> !AppRuntime.loginService.isLoggingin() && UserSession.getInstance().isConnected()
                && AppRuntime.getSession().isLoggedIn());
    }

    /** Idles the main looper until cond holds; fails after 30 s (CI machines may be slow). */
    public static void waitFor(BooleanSupplier cond) {
        // Idling comes before the check, so callbacks already posted to the main looper run before
        // cond is read. The deadline is checked after cond, so a condition met on the last pass
        // still succeeds. The 10 ms sleep lets background threads make progress between passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        // Runs only tasks already queued on the main looper; it does not wait for work on other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A loopback port nobody listens on (no fixed port: it may be taken on another machine). */
    public static int closedPort() {
        // Port 0 lets the OS pick a free port; the socket closes when the try block ends, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives fixed values for every setting: an empty maps key, a null R class and the GLOBAL
     * region.
     */
    static final class TestConfig extends PPYSocial.Config {
        @Override
        public String getAndroidMapsAPIKey() {
            return "";
        }

        @Override
        public String getApiKey() {
            return "test-api-key";
        }

        @Override
        public int getBillingChannels() {
            return 1;
        }

        @Override
        public String getChinaApiKey() {
            return "test-api-key-cn";
        }

        @Override
        public Class<? extends Activity> getGameActivity() {
            return Activity.class;
        }

        @Override
        public String getPreferredLanguage() {
            return "auto";
        }

        @Override
        public Class getRClass() {
            return null;
        }

        @Override
        public PPYSNSRegion getSNSRegion() {
            return PPYSNSRegion.GLOBAL;
        }

        @Override
        public boolean isLeaderboardVisible() {
            return true;
        }

        @Override
        public boolean isSkipEnabledInRegistration() {
            return true;
        }

        @Override
        public int timeToShowRegistration() {
            return 3;
        }
    }
}
