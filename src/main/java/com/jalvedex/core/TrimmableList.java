/*
 * Entries never keep their objects alive, and size counts dead slots until trimGarbage runs. Every
 * method locks the list, but the iterator locks it only for each call, not for the whole walk, so
 * a removal elsewhere between calls shifts the positions it sees.
 */
package com.jalvedex.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list holding its elements through weak references; get returns null for a collected one and
 * trimGarbage drops those.
 */
public class TrimmableList<T> implements Iterable<T> {
  private final ArrayList<WeakReference<T>> refs;

  public TrimmableList(int capacity) {
    refs = new ArrayList<WeakReference<T>>(capacity);
  }

  public synchronized boolean add(T item) {
    return refs.add(new WeakReference<T>(item));
  }

  public synchronized void addAll(TrimmableList<T> other) {
    // Adding a list to itself does nothing; any other list is locked after this one.
    if (other == this)
      return;
    synchronized (other) {
      // The same WeakReference objects end up in both lists, so an object's collection shows in
      // both.
      refs.addAll(other.refs);
    }
  }

  public synchronized T get(int index) {
    return refs.get(index).get();
  }

  public synchronized int size() {
    return refs.size();
  }

  public synchronized boolean contains(T item) {
    // Uses equals, so an equal but distinct object matches; a null argument never matches.
    return indexOf(item) >= 0;
  }

  public synchronized boolean remove(T item) {
    int index = indexOf(item);
    if (index < 0)
      return false;
    refs.remove(index);
    return true;
  }

  private int indexOf(T item) {
    for (int i = 0; i < refs.size(); i++) {
      T t = refs.get(i).get();
      if (t != null && t.equals(item))
        return i;
    }
    return -1;
  }

  public synchronized void trimGarbage() {
    Iterator<WeakReference<T>> it = refs.iterator();
    while (it.hasNext()) {
      if (it.next().get() == null)
        it.remove();
    }
  }

  /**
   * Walks the elements as they are now; next() may return null for a collected one, and remove()
   * drops the current element.
   */
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private int index = 0;
      private int last = -1;

      public boolean hasNext() {
        synchronized (TrimmableList.this) {
          return index < refs.size();
        }
      }

      public T next() {
        synchronized (TrimmableList.this) {
          if (index >= refs.size())
            throw new java.util.NoSuchElementException();
          last = index++;
          return refs.get(last).get();
        }
      }

      public void remove() {
        synchronized (TrimmableList.this) {
          if (last < 0)
            throw new IllegalStateException();
          refs.remove(last);
          // Steps back so the element that slid into the removed slot is not skipped; e.g.
          // removing index 2 of 5 leaves index at 2.
          index = last;
          last = -1;
        }
      }
    };
  }
}
