/*
 * Keeps badge text per tab number under the object's lock. put overwrites a tab's earlier text and
 * does not fire a change itself.
 */
package com.jalvedex.core;

import java.util.HashMap;

/**
 * Badge texts by tab, as the server pushes them.
 */
public class BadgeValues extends DataSource {
  private final HashMap<Integer, String> values = new HashMap<Integer, String>();

  public synchronized void put(int tab, String text) {
    values.put(tab, text);
  }
}
