/*
 * Exercises the web content provider in two roles: serving cache files by content URI, and a
 * string key-value store kept in a cache file. openFile must serve only files directly inside the
 * web cache directory and return null for path escapes, missing files and other authorities. The
 * key-value calls return 1 on success, -1 when deleting an absent key and 0 when another process
 * holds the backing file's lock, and a locked store leaves its entries unchanged. LockHolder runs
 * in a child JVM so that the lock really comes from another process.
 */
package com.jalvedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.jalvedex.TestHost;
import com.jalvedex.web.PapayaWebContentProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web content provider: cache files by content URI, and its key-value store. */
@RunWith(RobolectricTestRunner.class)
public class WebContentProviderTest {

    @Test
    public void openFileServesOnlyFilesOfTheWebCache() throws Exception {
        TestHost.start();
        File dir = ImageVersions.getWebCache().getCacheDir();
        Files.write(new File(dir, "page.html").toPath(), "<p>cached</p>".getBytes(StandardCharsets.UTF_8));
        // A real file just outside the cache directory gives the "../" URI below something to
        // reach, so a null result shows the escape is refused, not that the file is missing.
        Files.write(new File(dir.getParentFile(), "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));
        Uri page = Uri.parse(ContentCache.uriPrefix + "page.html");
        // Going through the ContentResolver checks that the provider answers for the prefix
        // start-up installs, not only that openFile works when called directly.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(page)) {
            assertEquals("<p>cached</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PapayaWebContentProvider provider = new PapayaWebContentProvider();
        assertNull(provider.openFile(Uri.parse(CacheConstants.CACHE_URI_PREFIX + "../secret.txt"), "r"));
        assertNull(provider.openFile(Uri.parse(CacheConstants.CACHE_URI_PREFIX + "missing.html"), "r"));
        // The same file name under a different authority still gets null, so the prefix has to
        // match, not just the path.
        assertNull(provider.openFile(Uri.parse("content://elsewhere/cache/page.html"), "r"));
    }

    @Test
    public void keyValuesAreSavedQueriedAndDeleted() {
        TestHost.start();
        assertEquals("", PapayaWebContentProvider.queryProvider("score"));
        // The value holds both '=' and a newline, so a store that split entries on either would
        // hand it back altered in the query below.
        assertEquals(1, PapayaWebContentProvider.saveProvider("score", "12=a\nb"));
        assertEquals(1, PapayaWebContentProvider.saveProvider("name", "player1"));
        assertEquals("12=a\nb", PapayaWebContentProvider.queryProvider("score"));
        assertEquals(1, PapayaWebContentProvider.deleteProvider("score"));
        // Deleting a key that is already gone gives -1, distinct from the 0 a locked store gives
        // in the next test.
        assertEquals(-1, PapayaWebContentProvider.deleteProvider("score"));
        assertEquals("", PapayaWebContentProvider.queryProvider("score"));
        assertEquals("player1", PapayaWebContentProvider.queryProvider("name"));
    }

    @Test
    public void aLockHeldByAnotherProcessKeepsTheStoredEntries() throws Exception {
        TestHost.start();
        assertEquals(1, PapayaWebContentProvider.saveProvider("name", "player1"));
        // The store lives in the web cache file keyed by the CONTENT_URI string; this is the file
        // the child process locks.
        File file = ImageVersions.getWebCache().getCacheFile(PapayaWebContentProvider.CONTENT_URI.toString());
        // FileLock locks are held per process, so the lock has to be taken by a separate JVM,
        // started here with the same classpath, to count as held by someone else.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), LockHolder.class.getName(), file.getPath()).start();
        try {
            // Reading the "locked" line blocks until the child owns the lock, so the calls below
            // cannot run before it is held.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            // While the file is locked, delete and save both return 0 and the entry saved earlier
            // reads back unchanged.
            assertEquals(0, PapayaWebContentProvider.deleteProvider("name"));
            assertEquals("player1", PapayaWebContentProvider.queryProvider("name"));
            assertEquals(0, PapayaWebContentProvider.saveProvider("score", "12"));
            assertEquals("player1", PapayaWebContentProvider.queryProvider("name"));
        } finally {
            // Ending the child releases its lock; waitFor makes sure the process is gone before
            // another test touches the same file.
            holder.destroy();
            holder.waitFor();
        }
    }

    /** Run in its own process: locks the file named by its argument until it is ended. */
    public static class LockHolder {
        public static void main(String[] args) throws Exception {
            try (FileChannel channel = FileChannel.open(Paths.get(args[0]), StandardOpenOption.WRITE);
                    FileLock lock = channel.lock()) {
                System.out.println("locked");
                // Blocks on standard input, which the parent never writes, so the lock is kept
                // until the process is destroyed.
                System.in.read();
            }
        }
    }
}
