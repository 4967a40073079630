/*
 * Checks DatabaseManager's scoped databases: where each scope keeps its data, what a lost
 * connection drops, SQL the server pushes, feature visibility asked once, and PageDatabase's
 * handling of pushed and stale pages. Scopes 3, 4 and 6 are the connection, session and setting
 * databases, and pushes go through the test socket to this uid. Results of pushes are awaited with
 * waitFor, because they are applied off the test thread.
 */
package com.jalvedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.jalvedex.TestHost;
import com.jalvedex.standin.SocialSocketServer;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scoped databases, server-pushed updates and the page cache. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private SocialSocketServer socket;
    private int uid;
    private DatabaseManager manager;

    @Before
    public void setUp() {
        TestHost.start();
        socket = TestHost.server.socket();
        uid = UserSession.getInstance().getUID();
        manager = DatabaseManager.getInstance();
    }

    @Test
    public void scopesOpenMemoryOrFileDatabasesAndConnectionLossDropsScope3() {
        Database connection = manager.connectionDB();
        Database session = manager.sessionDB();
        Database setting = manager.settingDB();
        // Opening by the same name and scope returns the instance already held.
        assertSame(session, manager.openDatabase("__session__", 4));
        List<String> files = Arrays.asList(RuntimeEnvironment.getApplication().databaseList());
        // The session file name starts with its scope and the uid, and the setting file with its
        // scope and 32 hex digits; with no file starting "3.", the connection database has no file
        // here.
        assertTrue(files.toString(), files.stream().anyMatch(n -> n.startsWith("4." + uid + ".") && n.endsWith(".db")));
        assertTrue(files.toString(), files.stream().anyMatch(n -> n.matches("6\\.[0-9a-f]{32}\\.db")));
        assertFalse(files.toString(), files.stream().anyMatch(n -> n.startsWith("3.")));

        connection.kvSaveInt("seen", 1, -1);
        session.kvSaveInt("seen", 1, -1);
        // Losing the connection drops only the scope 3 database: a new one starts without "seen",
        // so the default 0 comes back, while the session database keeps 1.
        AppRuntime.connection.fireConnectionLost();
        TestHost.idle();
        assertNull(manager.findDatabase("__connection__", 3));
        assertSame(session, manager.findDatabase("__session__", 4));
        assertSame(setting, manager.findDatabase("__setting__", 6));
        Database fresh = manager.connectionDB();
        assertNotSame(connection, fresh);
        assertEquals(0, fresh.kvInt("seen", 0));
        assertEquals(1, session.kvInt("seen", 0));
    }

    @Test
    public void pushedUpdatesWithoutParamsAndBelowScope3AndFeatureAskedOnce() {
        // A 108 push carries database name, scope and SQL, optionally followed by another element
        // and a params vector.
        socket.push(uid, 108, "h3db", 4, "CREATE TABLE IF NOT EXISTS t (v TEXT)");
        // five elements: no params vector (element 5)
        socket.push(uid, 108, "h3db", 4, "INSERT INTO t VALUES ('plain')", 0);
        // Scope 2 is below scope 3, and this push creates no database.
        socket.push(uid, 108, "h3low", 2, "CREATE TABLE IF NOT EXISTS t (v TEXT)");
        socket.push(uid, 108, "h3db", 4, "INSERT INTO t VALUES (?)", 0, new Vector<Object>(List.of("bound")));
        Database db = manager.openDatabase("h3db", 4);
        // The two inserts, one plain and one with a bound parameter, leave 2 rows.
        TestHost.waitFor(() -> rows(db) == 2);
        assertNull(manager.findDatabase("h3low", 2));

        // The first lookup returns 0 and asks the server; the reply is stored in the session
        // database under k_visible_ plus the name, and later lookups read it without another
        // request.
        assertEquals(0, manager.featureVisible("h3feature"));
        TestHost.waitFor(() -> manager.sessionDB().kvInt("k_visible_h3feature", -1) == 1);
        assertEquals(1, manager.featureVisible("h3feature"));
        long asked = socket.sentBy(uid).stream().filter(c -> c.get(0).equals(109) && "h3feature".equals(c.get(1))).count();
        assertEquals(1, asked);
    }

    @Test
    public void pushedPagesAreStoredAndMarkedStale() throws Exception {
        PageDatabase pages = UpdateRequestHandler.getInstance().getPageDatabase();
        // A 107 push lists page names and contents in pairs.
        socket.push(uid, 107, "static_home", "<p>home</p>", "static_friends", "<p>friends</p>");
        TestHost.waitFor(() -> "<p>friends</p>".equals(pages.newPageContent("static_friends", true)));
        assertEquals("<p>home</p>", pages.newPageContent("static_home", true));

        // This response lists static_home and sets version 3; a lookup asking for fresh content
        // (true) then gets null, while false still returns the stored page.
        SocialManager.getInstance().handleResponse(new JSONArray("[-1, [\"static_home\", 0], 3]"));
        assertNull(pages.newPageContent("static_home", true));
        assertEquals("<p>home</p>", pages.newPageContent("static_home", false));
        assertEquals("<p>friends</p>", pages.newPageContent("static_friends", true));
        assertEquals(3, pages.getVersion());

        socket.push(uid, 107, "static_home", "<p>home 3</p>");
        // Pushing the page again makes it fresh.
        TestHost.waitFor(() -> "<p>home 3</p>".equals(pages.newPageContent("static_home", true)));
    }

    private static int rows(Database db) {
        // Returns -1 when the query gives no cursor or no row, as before table t exists.
        try (Cursor c = db.query("SELECT count(*) FROM t")) {
            return c != null && c.moveToNext() ? c.getInt(0) : -1;
        }
    }
}
