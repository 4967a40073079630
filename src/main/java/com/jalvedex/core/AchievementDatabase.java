/*
 * Named file database that gets Database's kv table, with nothing added.
 */
package com.jalvedex.core;

/**
 * The achievement database of the game on this device.
 */
public class AchievementDatabase extends Database {

  public AchievementDatabase(String name) {
    super(name);
  }
}
