/*
 * Contract for objects whose held state can be dropped with a single clear call.
 */
package com.jalvedex.core;

public interface Manageable {
  void clear();
}
