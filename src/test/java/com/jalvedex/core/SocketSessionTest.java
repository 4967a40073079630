/*
 * Exercises the socket client once logged in: pushed commands that show toasts, set the fact, fire
 * badge listeners or wrap a deflated command; image version requests; and connection loss,
 * reconnection, moving and retry. Each test starts from TestHost's logged-in state, pushes through
 * the test socket and waits for the effect on the main looper. The last test drives its own
 * SocketConnector on port 1237, outside the SDK's connection.
 */
package com.jalvedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.TestHost;
import com.jalvedex.standin.SocialSocketServer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The socket client after login: what the server pushes, image versions, lost connections. */
@RunWith(RobolectricTestRunner.class)
public class SocketSessionTest {
  private SocialSocketServer socket;
  private int uid;
  /**
   * Kept in a field rather than a local, so the listener stays reachable for the whole test.
   */
  private ImageVersions.ImageUpdateListener versionListener;

  @Before
  public void setUp() {
    TestHost.start();
    socket = TestHost.server.socket();
    uid = UserSession.getInstance().getUID();
    TestHost.waitFor(() -> AppRuntime.getSession().isLoggedIn());
  }

  @Test
  public void pushedInfoFactBadgeAndZipAreHandled() throws Exception {
    PapayaThread thread = AppRuntime.papaya.thread;
    // 19 and 99 both show their text as a toast; for 99 the text is the third element.
    socket.push(uid, 19, "info nineteen");
    TestHost.waitFor(() -> "info nineteen".equals(ShadowToast.getTextOfLatestToast()));
    socket.push(uid, 99, 0, "info ninety-nine");
    TestHost.waitFor(() -> "info ninety-nine".equals(ShadowToast.getTextOfLatestToast()));
    socket.push(uid, 36, "a fact");
    TestHost.waitFor(() -> "a fact".equals(thread.papayaFact));

    AtomicInteger badgeFired = new AtomicInteger();
    AppRuntime.getTabBadgeValues().addDataStateListener(e -> badgeFired.incrementAndGet() < 0);
    // A 602 push fires the tab badge listeners.
    socket.push(uid, 602, 2, "7");
    TestHost.waitFor(() -> badgeFired.get() > 0);

    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
      // The inner command is serialized and deflated, then sent inside a 1000 push; the client
      // inflates it and handles it as if pushed directly, so the fact changes.
      out.write(Serializer.dumps(new Vector<Object>(Arrays.asList(36, "an unzipped fact"))));
    }
    socket.push(uid, 1000, 1, zipped.toByteArray());
    TestHost.waitFor(() -> "an unzipped fact".equals(thread.papayaFact));

    // image results [71, code, id, thumb] keep their thumbnail flag
    socket.push(uid, 71, 1, 5, 1);
    // An id in the form "6-2" reports image 2 of message 6.
    socket.push(uid, 71, 1, "6-2", 1);
    TestHost.waitFor(() -> logged("image of feed 5 uploaded (thumb 1)") && logged("image 2 of message 6 uploaded (thumb 1)"));
  }

  private static boolean logged(String message) {
    return ShadowLog.getLogsForTag("SocialSDK").stream().anyMatch(l -> message.equals(l.msg));
  }

  @Test
  public void imageVersionIsAskedOnceAndToldToListeners() {
    ImageVersions versions = ImageVersionHolder.getImageVersion();
    int[] told = {-1};
    versionListener = (type, id, version) -> {
      told[0] = version;
      return true;
    };
    versions.addDelegate(versionListener, 1, uid);
    // The first lookup returns -1 and asks the server once; the reply reaches the listener and is
    // then returned by getVersion, with a single 321 request for this uid.
    assertEquals(-1, versions.getVersion(1, uid));
    TestHost.waitFor(() -> told[0] > 0);
    assertEquals(told[0], versions.getVersion(1, uid));
    long asked = socket.sentBy(uid).stream().filter(c -> c.get(0).equals(321) && c.get(2).equals(uid)).count();
    assertEquals(1, asked);
  }

  @Test
  public void lostConnectionIsReportedAndRetriedAndServerCanMoveIt() {
    AtomicInteger lost = new AtomicInteger();
    AtomicInteger established = new AtomicInteger();
    ConnectionListener listener = new ConnectionListener() {
      public void onConnectionEstablished() {
        established.incrementAndGet();
      }

      public void onConnectionLost() {
        lost.incrementAndGet();
      }
    };
    AppRuntime.papaya.addConnectionDelegate(listener);
    Session session = AppRuntime.getSession();
    // a packet over 1 MiB closes the channel; the client connects and logs in again
    socket.push(uid, 19, new byte[(1 << 20) + 1]);
    // The loss and the reconnect are each reported once, and the session logs in again.
    TestHost.waitFor(() -> lost.get() == 1 && established.get() == 1 && session.isLoggedIn());

    // A 201 push with a host moves the connection, causing a second loss and reconnect.
    socket.push(uid, 201, "127.0.0.1");
    TestHost.waitFor(() -> lost.get() == 2 && established.get() == 2 && session.isLoggedIn());
    assertTrue(AppRuntime.papaya.thread.isConnected());

    // server down: after a failed attempt the next one waits the retry interval
    socket.stop();
    // Each failed connect attempt is reported as a loss; the count stays at 4 for a further
    // second, which shows the next attempt waits longer than that.
    TestHost.waitFor(() -> lost.get() >= 4);
    long until = System.currentTimeMillis() + 1000;
    TestHost.waitFor(() -> System.currentTimeMillis() > until);
    int lostWhileDown = lost.get();
    // Restarts on 1237; lostWhileDown was read before this, so the restart cannot change the
    // checked count.
    socket.start(1237);
    assertEquals(4, lostWhileDown);
    TestHost.waitFor(() -> established.get() == 3 && session.isLoggedIn());
    AppRuntime.papaya.removeConnectionDelegate(listener);
  }

  @Test
  public void aSecondConnectKeepsTheNewConnection() throws Exception {
    Thread test = Thread.currentThread();
    // the first connection's reading thread is slow to end: it ends after the second connect
    Connector.ConnectionStateListener slow = (before, now) -> {
      if (now == 3 && Thread.currentThread() != test)
        ReflectUtil.safeSleep(300);
    };
    // The listener sleeps only on threads other than the test thread when the state becomes 3,
    // delaying the first reading thread's end.
    SocketConnector connector = new SocketConnector(slow);
    connector.connect("127.0.0.1", 1237);
    Thread.sleep(200);
    connector.connect("127.0.0.1", 1237);
    Thread.sleep(600);
    // Checked after the delayed thread has ended, so its late state change must not override the
    // second connection's state.
    assertEquals(2, connector.state());
    connector.close();
  }
}
