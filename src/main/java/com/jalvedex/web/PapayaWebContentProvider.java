/*
 * Content provider whose one working entry point is openFile, which serves files from the web
 * cache directory as read-only descriptors; the other standard provider methods return constant
 * empty results. The static queryProvider, saveProvider and deleteProvider methods keep a string
 * key-value map in one cache file keyed by CONTENT_URI, converted to and from text through
 * ZipUtil. Each of them reads the whole map first. The two writers then rewrite the whole file
 * while holding a non-blocking file lock.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.core.CacheConstants;
import com.jalvedex.core.ImageVersions;
import com.jalvedex.core.Logger;
import com.jalvedex.core.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public class PapayaWebContentProvider extends ContentProvider {

	public static final String DB_NAME = "papaya_provider";

	public static final String TABLE_NAME = "PapayaSQLite";

	public static final int TYPE_0 = 1;
	public static final int TYPE_1 = 1;

	public static final String AUTHORITY = "com.jalvedex.web.papayawebContentprovider";

	/**
	 * Used both as the provider URI and as the cache key that picks the file backing the key-value
	 * map.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Any failure returns null instead of throwing, because the broad catch also swallows the
	 * FileNotFoundException raised by the containment check. For example, CACHE_URI_PREFIX
	 * followed by "img/a.png" opens cacheDir/img/a.png. Only URIs with that cache prefix are
	 * opened; asset URIs and any others give null.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor pfd = null;
		try {
			String uriStr = uri.toString();
			String name = null;
			boolean isJar = false;
			if (uriStr.startsWith("file:///android_asset/")) {
				isJar = true;
				name = uriStr.substring("file:///android_asset/".length());
			} else if (uriStr.startsWith(CacheConstants.CACHE_URI_PREFIX)) {
				name = uriStr.substring(CacheConstants.CACHE_URI_PREFIX.length());
			}
			if (name != null && !isJar) {
				File cacheDir = ImageVersions.getWebCache().getCacheDir();
				File file = new File(cacheDir, name);
				// A name such as "../other" resolves to a path beside the cache directory, so it
				// is rejected here and the caller gets null.
				if (!isInsideDir(cacheDir, file)) {
					throw new FileNotFoundException("file is outside the cache directory: " + name);
				}
				// A missing file is only logged; the open on the next line then throws, and that
				// exception is caught, so null is returned.
				if (!file.exists()) Logger.w("cache file doesn't exist %s", file);
				pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Exception e) {
			Logger.w(e, "openFile failed %s", uri);
		}
		return pfd;
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links before the comparison. The
	 * trailing separator stops a sibling directory like "/cache2" from matching "/cache". The
	 * directory itself does not count as inside it.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Returns the stored value, or "" when the key is absent. It returns null when the file cannot
	 * be opened. An IOException after a successful lookup leaves the value already found.
	 */
	public static String queryProvider(String key) {
		String value = "";
		File file = ImageVersions.getWebCache().getCacheFile(CONTENT_URI.toString());
		// An empty file is created so that the first read yields an empty map. If creation fails,
		// the open below fails too and null is returned.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Logger.e(e, "error in create new file");
			}
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			Map<String, String> map = new HashMap<String, String>();
			ZipUtil.mapFromStream(inputStream, map);
			if (map.containsKey(key)) {
				value = map.get(key);
				inputStream.close();
			} else {
				value = "";
			}
		} catch (FileNotFoundException e) {
			Logger.e(e, "error in read file");
			value = null;
		} catch (IOException e) {
			Logger.e(e, "error in inputstrame");
		} finally {
			ZipUtil.close(inputStream);
		}
		return value;
	}

	/**
	 * Returns 1 once the updated map is written and 0 on any failure, including when the file lock
	 * is held elsewhere. The read step runs before the lock is taken.
	 */
	public static int saveProvider(String key, String value) {
		File file = ImageVersions.getWebCache().getCacheFile(CONTENT_URI.toString());
		if (!file.exists()) {
			try {
				Logger.d("new a file");
				file.createNewFile();
			} catch (IOException e) {
				Logger.e(e, "error in create new file");
				return 0;
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			ZipUtil.mapFromStream(inputStream, map);
		} catch (FileNotFoundException e) {
			Logger.e(e, "error in read file");
			return 0;
		} finally {
			ZipUtil.close(inputStream);
		}
		// An existing value for the key is overwritten.
		map.put(key, value);
		FileOutputStream outputStream = null;
		FileChannel channel = null;
		FileLock mylock = null;
		try {
			// Opened for append so the file is cut only once the lock is held.
			outputStream = new FileOutputStream(file, true);
			channel = outputStream.getChannel();
			// tryLock does not wait: it returns null when another program holds an overlapping
			// lock, and the save then gives up with 0.
			mylock = channel.tryLock();
			if (mylock == null) {
				channel.close();
				ZipUtil.close(outputStream);
				return 0;
			}
			// The file is emptied before the whole map is written, so shorter output leaves no
			// stale bytes. Because the stream appends, writes then start at offset 0.
			channel.truncate(0);
			String out = ZipUtil.outFromMap(map);
			outputStream.write(out.getBytes("UTF-8"));
			return 1;
		} catch (IOException e) {
			Logger.e(e, "error in outputstream");
			return 0;
		} finally {
			// The lock is released before the stream is closed, on both the success path and the
			// error paths.
			if (mylock != null) {
				try {
					mylock.release();
				} catch (IOException e) {
					Logger.e(e, "io erro in filelock release");
				}
			}
			ZipUtil.close(outputStream);
		}
	}

	/**
	 * Returns 1 once the key is removed and the file rewritten, -1 when the key was not stored,
	 * and 0 on any failure. The write path is the same as in saveProvider.
	 */
	public static int deleteProvider(String key) {
		File file = ImageVersions.getWebCache().getCacheFile(CONTENT_URI.toString());
		if (!file.exists()) {
			try {
				Logger.d("new a file");
				file.createNewFile();
			} catch (IOException e) {
				Logger.e(e, "error in create new file");
				return 0;
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			ZipUtil.mapFromStream(inputStream, map);
		} catch (FileNotFoundException e) {
			Logger.e(e, "error in read file");
			return 0;
		} finally {
			ZipUtil.close(inputStream);
		}
		if (map.containsKey(key)) {
			map.remove(key);
		} else {
			// Returns before any lock or write, so the file stays untouched.
			return -1;
		}
		FileOutputStream outputStream = null;
		FileChannel channel = null;
		FileLock mylock = null;
		try {
			outputStream = new FileOutputStream(file, true);
			channel = outputStream.getChannel();
			mylock = channel.tryLock();
			if (mylock == null) {
				channel.close();
				ZipUtil.close(outputStream);
				return 0;
			}
			channel.truncate(0);
			String out = ZipUtil.outFromMap(map);
			outputStream.write(out.getBytes("UTF-8"));
			return 1;
		} catch (IOException e) {
			Logger.e(e, "error in outputstream");
			return 0;
		} finally {
			if (mylock != null) {
				try {
					mylock.release();
				} catch (IOException e) {
					Logger.e(e, "io erro in filelock release");
				}
			}
			ZipUtil.close(outputStream);
		}
	}
}
