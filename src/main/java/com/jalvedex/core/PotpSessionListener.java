/*
 * Callback receiving the new and old values when a Potp session changes.
 */
package com.jalvedex.core;

public interface PotpSessionListener {
  void onPotpSessionUpdated(String newValue, String oldValue);
}
