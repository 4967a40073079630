/*
 * A synchronized multimap. put adds a value to the key's TrimmableList only when it is not already
 * there, creating the list on first use. remove drops the value, calls trimGarbage and deletes the
 * key once its list is empty. getList returns the stored list itself.
 */
package com.jalvedex.core;

import java.util.HashMap;

/**
 * A map from a key to a TrimmableList of values.
 */
public class ListMap<K, V> {
  private final HashMap<K, TrimmableList<V>> map = new HashMap<K, TrimmableList<V>>();

  public synchronized TrimmableList<V> getList(K key) {
    return map.get(key);
  }

  public synchronized void put(K key, V value) {
    TrimmableList<V> list = map.get(key);
    if (list == null) {
      list = new TrimmableList<V>(2);
      map.put(key, list);
    }
    if (!list.contains(value))
      list.add(value);
  }

  public synchronized void remove(K key, V value) {
    TrimmableList<V> list = map.get(key);
    if (list != null) {
      list.remove(value);
      list.trimGarbage();
      if (list.size() == 0)
        map.remove(key);
    }
  }
}
