/*
 * Stateless static helpers; most of them swallow failures and return a fallback (false, null or a
 * caller's default) rather than throw.
 */
package com.jalvedex.core;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Small static helpers: classes by name, strings, numbers and vector access.
 */
public final class ReflectUtil {

  private ReflectUtil() {
  }

  public static boolean existClass(String name) {
    try {
      Class.forName(name);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public static Object newInstance(String name) {
    try {
      java.lang.reflect.Constructor<?> ctor = Class.forName(name).getDeclaredConstructor();
      // Lets a private no-arg constructor run too; any failure, including a missing class or
      // constructor, is logged and gives null.
      ctor.setAccessible(true);
      return ctor.newInstance();
    } catch (Throwable e) {
      Logger.e(e, "Failed to create instance of %s", name);
      return null;
    }
  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  public static String nullAsEmpty(String s) {
    return s == null ? "" : s;
  }

  public static String format(String format, Object... args) {
    return String.format(format, args);
  }

  public static String toString(Object[] array) {
    return Arrays.toString(array);
  }

  public static byte[] getBytes(String s) {
    if (s == null)
      return null;
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // If UTF-8 is reported unsupported, the platform default charset is used instead.
      return s.getBytes();
    }
  }

  /**
   * The bytes as UTF-8 text, or defaultValue when there are none.
   */
  public static String utf8String(byte[] bytes, String defaultValue) {
    if (bytes == null)
      return defaultValue;
    try {
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return defaultValue;
    }
  }

  /**
   * Sets (value != 0) or clears the given bit of flags.
   */
  public static int bitSet(int flags, int bit, int value) {
    // Example: bitSet(5, 1, 1) turns binary 101 into 111, giving 7; bitSet(7, 0, 0) clears bit 0,
    // giving 6.
    return value != 0 ? flags | (1 << bit) : flags & ~(1 << bit);
  }

  public static int intValue(Object o) {
    return intValue(o, 0);
  }

  /**
   * Numbers are truncated by intValue (2.9 gives 2), true gives 1, and strings are trimmed before
   * parsing (" 42 " gives 42); anything else, null included, gives defaultValue.
   */
  public static int intValue(Object o, int defaultValue) {
    if (o instanceof Number)
      return ((Number) o).intValue();
    if (o instanceof Boolean)
      return ((Boolean) o) ? 1 : 0;
    if (o instanceof String) {
      try {
        return Integer.parseInt(((String) o).trim());
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public static Object sget(Vector v, int index) {
    // A null vector or an out-of-range index gives null instead of an exception.
    return v != null && index >= 0 && index < v.size() ? v.get(index) : null;
  }

  public static int sgetInt(Vector v, int index) {
    return intValue(sget(v, index));
  }

  public static void safeSleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
