/*
 * Static logging under one tag. Every method builds its text through msg, which returns the format
 * untouched when there are no args or when String.format throws, and "null" for a null format, so
 * a bad pattern never makes logging fail. The Throwable overloads pass the exception on so its
 * stack trace is logged.
 */
package com.jalvedex.core;

import android.util.Log;

/**
 * android.util.Log with printf arguments and an optional leading Throwable.
 */
public final class Logger {
  private static final String TAG = "SocialSDK";

  private Logger() {
  }

  private static String msg(String format, Object... args) {
    if (format == null)
      return "null";
    if (args == null || args.length == 0)
      return format;
    try {
      return String.format(format, args);
    } catch (Exception e) {
      return format;
    }
  }

  public static void d(String format, Object... args) {
    Log.d(TAG, msg(format, args));
  }

  public static void i(String format, Object... args) {
    Log.i(TAG, msg(format, args));
  }

  public static void w(String format, Object... args) {
    Log.w(TAG, msg(format, args));
  }

  public static void w(Throwable t, String format, Object... args) {
    Log.w(TAG, msg(format, args), t);
  }

  public static void e(String format, Object... args) {
    Log.e(TAG, msg(format, args));
  }

  public static void e(Throwable t, String format, Object... args) {
    Log.e(TAG, msg(format, args), t);
  }
}
