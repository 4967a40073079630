/*
 * Listener registry. Adding and removing lock the object. fireDataStateChanged copies the list
 * under the lock and calls the listeners outside it, so a listener may add or remove listeners, or
 * fire again, without deadlocking or disturbing the loop in progress.
 */
package com.jalvedex.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A source of state changes; it is itself the event passed to its listeners.
 */
public class DataSource implements DataStateEvent, Serializable {
  /**
   * Transient, so a deserialized source starts with no listeners. The list is created on the first
   * add.
   */
  private transient ArrayList<DataStateListener> listeners;

  public synchronized void addDataStateListener(DataStateListener listener) {
    if (listeners == null)
      listeners = new ArrayList<DataStateListener>(2);
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public synchronized void removeDataStateListener(DataStateListener listener) {
    if (listeners != null)
      listeners.remove(listener);
  }

  public void fireDataStateChanged() {
    ArrayList<DataStateListener> toNotify;
    synchronized (this) {
      if (listeners == null || listeners.isEmpty())
        return;
      toNotify = new ArrayList<DataStateListener>(listeners);
    }
    for (DataStateListener listener : toNotify) {
      try {
        // A listener that throws is logged and the rest still run. The boolean each listener
        // returns is ignored.
        listener.onDataStateChanged(this);
      } catch (Exception e) {
        Logger.e(e, "Failed to notify %s", listener);
      }
    }
  }
}
