/*
 * Arguments reach only a debug log line, with the four event values joined by slashes; nothing is
 * queued or stored.
 */
package com.jalvedex.core;

/**
 * Usage tracking. No analytics server exists, so events are only logged.
 */
public final class Statistics {

  private Statistics() {
  }

  public static void trackEvent(String category, String action, String label, int value) {
    Logger.d("event %s/%s/%s/%d", category, action, label, value);
  }

  public static void trackPageView(String page) {
    Logger.d("page view %s", page);
  }
}
