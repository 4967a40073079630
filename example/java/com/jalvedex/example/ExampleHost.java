/*
 * Runs the whole SDK in one Robolectric test method whose steps must happen in order. Hosts and ad
 * credentials are pointed at the loopback servers and the account cache is written before the
 * activity exists. Login, score, newsfeed and banner are then checked one after another. Each
 * check polls through waitFor, which idles the main looper between tries so that callbacks posted
 * from server threads get delivered. The run ends by drawing the window into a PNG and stopping
 * both servers.
 */
package com.jalvedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalvedex.core.HostConstants;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.SocialManager;
import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.social.PPYSession;
import com.jalvedex.standin.AdServer;
import com.jalvedex.standin.SocialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The example's launcher: starts the stand-in servers on loopback, runs GameActivity in
 * Robolectric as the host, submits a score and prints what the SDK did. Run by example/run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  @Test
  public void run() throws Exception {
    SocialServer social = new SocialServer();
    social.start();
    AdServer ads = new AdServer();
    ads.start();
    // These statics are set before the activity is built, because GameActivity.onCreate reads
    // adAppId and adSecret and starts the SDK at that point. Values set afterward would not reach
    // that startup.
    HostConstants.defaultHost = "127.0.0.1";
    HostConstants.defaultWebUrl = "http://127.0.0.1:" + social.port() + "/";
    CPConfig.HOST = "http://127.0.0.1:" + ads.port();
    GameActivity.adAppId = ads.appId();
    GameActivity.adSecret = ads.secret();

    // A returning player: the account cache that the server gave this device when it registered.
    File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), HostConstants.cacheFileName);
    // The file is written before the activity is built, so it is already in place when the SDK
    // starts. The bytes are the UTF-8 encoding of the server's text.
    try (FileOutputStream stream = new FileOutputStream(cache)) {
      stream.write(social.accountCache("gamer", "gamer-password").getBytes("UTF-8"));
    }

    GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    PPYSession session = PPYSession.getInstance();
    // Every wait fails the run with an AssertionError if its condition is still false after about
    // 20 seconds of wall time.
    waitFor(() -> session.isConnected());
    System.out.println("session: uid " + session.getUID() + ", nickname " + session.getNickname());

    SocialManager.getInstance().setScore(game, 1200, null);
    waitFor(() -> session.getScore() == 1200);
    System.out.println("score: " + session.getScore());

    SocialManager.getInstance().postNewsfeed("scored 1200 points", null, null);
    // The post is first confirmed in the server's own record for this uid, and only then is the
    // feed view asked to load.
    waitFor(() -> social.newsOf(session.getUID()).size() == 1);
    TextView count = game.feedView.findViewById(ResourceIds.id("bannumber"));
    TextSwitcher text = game.feedView.findViewById(ResourceIds.id("bantext"));
    game.feedView.setURL(true);
    // Both the visible count and the switcher text must hold. shown joins both children, so the
    // check passes whichever child currently holds the text.
    waitFor(() -> count.getVisibility() == View.VISIBLE && shown(text).contains("scored"));
    System.out.println("feed: " + count.getText() + " new item(s), showing \"" + shown(text) + "\"");

    waitFor(() -> game.bannerView.getArray() != null);
    System.out.println("banner: " + game.bannerView.getArray().length + " entries, first "
        + game.bannerView.getArray()[0]);

    // Robolectric's looper runs delayed messages only when its clock is moved forward, so the
    // clock is advanced rather than waited on in real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100)); // the feed's next rotation
    View root = game.getWindow().getDecorView();
    // The decor view is measured and laid out at exactly the bitmap's 480x800 before drawing, so
    // the whole window is drawn into the image at that size.
    Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    root.draw(new Canvas(shot));
    // The path is relative, so the file lands in a target folder under the working directory, and
    // that folder must already exist.
    File out = new File("target/example.png");
    try (FileOutputStream stream = new FileOutputStream(out)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("screenshot: " + out.getAbsolutePath());
    ads.stop();
    social.stop();
  }

  /** The switcher's text (Robolectric may keep its current child apart from the one shown). */
  private static String shown(TextSwitcher text) {
    // The text of child 0 is followed by the text of child 1. For example, "" and "scored 1200
    // points" give "scored 1200 points". This assumes the switcher holds two TextView children.
    return ((TextView) text.getChildAt(0)).getText() + "" + ((TextView) text.getChildAt(1)).getText();
  }

  /**
   * Checks the condition, then idles the main looper and sleeps 20 ms, and repeats until the
   * condition holds. The 20000 ms deadline is measured on System.currentTimeMillis, not on the
   * looper's clock.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
