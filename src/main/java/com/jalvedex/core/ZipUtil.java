package com.jalvedex.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * Files, streams, digests and the "key=value" line format of small maps.
 */
public final class ZipUtil {

  private ZipUtil() {
  }

  public static String md5(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] hash = digest.digest(ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(s)));
      StringBuilder sb = new StringBuilder(32);
      for (byte b : hash)
        sb.append(String.format("%02x", b & 0xff));
      return sb.toString();
    } catch (Exception e) {
      Logger.e(e, "md5 failed");
      return null;
    }
  }

  /**
   * Inflates zlib data; null on failure.
   */
  public static byte[] decompressZlib(InputStream in) {
    InflaterInputStream zin = new InflaterInputStream(in);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = zin.read(buf)) > 0)
        out.write(buf, 0, n);
      return out.toByteArray();
    } catch (Exception e) {
      Logger.w(e, "Failed to decompress");
      return null;
    } finally {
      close(zin);
    }
  }

  public static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (Exception e) {
        // ignored
      }
    }
  }

  public static void deleteFile(File file) {
    if (file != null && file.exists() && !file.delete())
      Logger.w("Failed to delete %s", file);
  }

  public static void writeBytesToFile(File file, byte[] bytes) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      out.write(bytes);
    } catch (Exception e) {
      Logger.e(e, "Failed to write %s", file);
    } finally {
      close(out);
    }
  }

  /**
   * Reads "key=value" lines into map (the first '=' splits; "\\", "\n", "\r" and "\=" escaped).
   */
  public static void mapFromStream(InputStream in, Map<String, String> map) {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        int eq = indexOfSeparator(line);
        if (eq > 0)
          map.put(unescape(line.substring(0, eq)).trim(), unescape(line.substring(eq + 1)));
      }
    } catch (Exception e) {
      Logger.w(e, "Failed to read map");
    }
  }

  public static String outFromMap(Map<String, String> map) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      sb.append(escape(entry.getKey(), true)).append('=').append(escape(entry.getValue(), false)).append('\n');
    }
    return sb.toString();
  }

  private static int indexOfSeparator(String line) {
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\\')
        i++;
      else if (c == '=')
        return i;
    }
    return -1;
  }

  private static String escape(String s, boolean key) {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\')
        sb.append("\\\\");
      else if (c == '\n')
        sb.append("\\n");
      else if (c == '\r')
        sb.append("\\r");
      else if (c == '=' && key)
        sb.append("\\=");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private static String unescape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        char n = s.charAt(++i);
        sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
