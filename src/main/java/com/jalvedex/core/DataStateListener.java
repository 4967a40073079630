/*
 * Callback that DataSource.fireDataStateChanged calls with the source itself as the event.
 */
package com.jalvedex.core;

public interface DataStateListener {
  boolean onDataStateChanged(DataStateEvent e);
}
