/*
 * Callback for socket commands; Session implements it and registers for the command numbers it
 * handles.
 */
package com.jalvedex.core;

import java.util.Vector;

public interface ServerResponseHandler {
  /**
   * params is the command vector as received; element 0 is the command number.
   */
  void handleServerResponse(Vector<Object> params);
}
