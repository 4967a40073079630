/*
 * Maps keys to files inside one private app directory. getCacheFile only names a file and never
 * creates or reads it.
 */
package com.jalvedex.core;

import android.content.Context;

import java.io.File;

/**
 * A directory of cached files, each key stored as one file named by its MD5 (like
 * cross.cache.Cache). uriPrefix is the content URI prefix under which the provider serves them
 * (set by SocialManager.initialize when it finds the provider).
 */
public class ContentCache {
  public static String uriPrefix;

  final Context context;
  private final File dir;

  public ContentCache(Context context, String dirName) {
    this.context = context;
    // Context.getDir creates the directory when needed, so the check below only logs when that did
    // not work.
    this.dir = context.getDir(dirName, Context.MODE_PRIVATE);
    if (!dir.exists() && !dir.mkdirs())
      Logger.w("cache dir %s doesn't exist", dir);
  }

  public File getCacheDir() {
    return dir;
  }

  public File getCacheFile(String key) {
    // The same key always maps to the same file name, and the key's own characters never appear in
    // the path.
    return new File(dir, ZipUtil.md5(key));
  }
}
