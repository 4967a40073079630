/*
 * Each row stores one submitted score with the wall-clock time in milliseconds; this class only
 * appends rows.
 */
package com.jalvedex.core;

/**
 * The scores the game sets on this device, one database per leaderboard.
 */
public class ScoreDatabase extends Database {

  public ScoreDatabase(String name) {
    super(name);
  }

  @Override
  protected void createInitialTables() {
    super.createInitialTables();
    createTable("create table if not exists score (id INTEGER PRIMARY KEY AUTOINCREMENT, score INTEGER, time INTEGER)");
  }

  public void addScore(int score) {
    // Equal scores are kept as separate rows.
    update("INSERT INTO score (score, time) VALUES (?, ?)", score, System.currentTimeMillis());
  }
}
