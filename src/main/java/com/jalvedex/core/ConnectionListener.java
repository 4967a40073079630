/*
 * Callback pair for when the server connection comes up or drops.
 */
package com.jalvedex.core;

public interface ConnectionListener {
  void onConnectionEstablished();
  void onConnectionLost();
}
