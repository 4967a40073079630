/*
 * Wraps one SQLiteDatabase, opened as a file through the public constructor or in memory through
 * openMemoryDatabase, and always creates a kv table whose rows carry an expiry. Every access
 * method is synchronized on the instance. Each returns false, null or the default instead of
 * throwing when the database is closed or a statement fails. kvSaveInt writes expiry times in
 * epoch milliseconds, and kvInt skips rows whose time has passed. dbId and scope are labels that
 * DatabaseManager sets and reads.
 */
package com.jalvedex.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An SQLite database (file or memory) with a key/value table; DatabaseManager keeps them by id
 * and scope.
 */
public class Database {
  protected SQLiteDatabase database;
  private String dbId;
  private int scope;

  /**
   * Used only by openMemoryDatabase, which sets database itself before creating the table.
   */
  private Database() {
  }

  /**
   * Opens (or creates) the file database of that name in the app's database directory.
   */
  public Database(String name) {
    // Needs AppRuntime.initialize first, because the context is null before that.
    Context context = AppRuntime.getApplicationContext();
    database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    // A subclass overriding createInitialTables has its override run inside this constructor,
    // before the subclass's own fields are set.
    createInitialTables();
  }

  public static Database openFileDatabase(String name) {
    return new Database(name);
  }

  public static Database openMemoryDatabase() {
    Database db = new Database();
    // SQLiteDatabase.create(null) opens an in-memory database, whose contents are lost on close.
    db.database = SQLiteDatabase.create(null);
    db.createInitialTables();
    return db;
  }

  protected void createInitialTables() {
    // key is the primary key, so REPLACE INTO overwrites the row. expires holds epoch
    // milliseconds, or -1 for never.
    createTable("create table if not exists kv (key TEXT, value TEXT, expires INTEGER, PRIMARY KEY(key))");
  }

  public synchronized boolean createTable(String sql) {
    // The "if not exists" clause lets this run on every open without failing.
    return update(sql);
  }

  /**
   * Runs one statement with the args bound to its '?' placeholders; false on failure.
   */
  public synchronized boolean update(String sql, Object... args) {
    if (database == null)
      return false;
    try {
      // Statements without arguments go through the execSQL overload that takes no bind values.
      if (args == null || args.length == 0)
        database.execSQL(sql);
      else
        database.execSQL(sql, args);
      return true;
    } catch (Exception e) {
      Logger.e(e, "Failed to update %s", sql);
      return false;
    }
  }

  /**
   * Runs a query with the args bound as strings; null on failure. The caller closes the cursor.
   */
  public synchronized Cursor query(String sql, Object... args) {
    if (database == null)
      return null;
    String[] params = null;
    if (args != null && args.length > 0) {
      params = new String[args.length];
      for (int i = 0; i < args.length; i++)
        params[i] = args[i] == null ? null : String.valueOf(args[i]);
    }
    try {
      return database.rawQuery(sql, params);
    } catch (Exception e) {
      Logger.e(e, "Failed to query %s", sql);
      return null;
    }
  }

  /**
   * The int stored under key, or defaultValue when absent, expired or not a number.
   */
  public synchronized int kvInt(String key, int defaultValue) {
    // A row counts when expires is negative or later than now. A row with expires 5000 read at
    // time 6000 is skipped, and the default is returned.
    Cursor cursor = query("SELECT value FROM kv WHERE key=? AND (expires < 0 OR expires > ?)", key, System.currentTimeMillis());
    if (cursor == null)
      return defaultValue;
    try {
      // moveToNext is false when no row matches, and the cursor is closed on every path.
      return cursor.moveToNext() ? ReflectUtil.intValue(cursor.getString(0), defaultValue) : defaultValue;
    } finally {
      cursor.close();
    }
  }

  /**
   * Stores value under key for life seconds; life -1 keeps it.
   */
  public synchronized void kvSaveInt(String key, int value, int life) {
    // Life 60 stores now plus 60000 ms. The 1000L keeps the product in long arithmetic, so large
    // lifetimes do not overflow. Any negative life, not only -1, stores -1.
    long expires = life < 0 ? -1 : System.currentTimeMillis() + life * 1000L;
    update("REPLACE INTO kv (key, value, expires) VALUES (?, ?, ?)", key, String.valueOf(value), expires);
  }

  public synchronized void close() {
    if (database != null) {
      try {
        database.close();
      } catch (Exception e) {
        Logger.w(e, "Failed to close db %s", dbId);
      }
      // Nulled so that later calls return their failure value instead of touching a closed
      // database. A second close does nothing.
      database = null;
    }
  }

  public String getDbId() {
    return dbId;
  }

  public void setDbId(String dbId) {
    this.dbId = dbId;
  }

  public int getScope() {
    return scope;
  }

  public void setScope(int scope) {
    this.scope = scope;
  }

  /**
   * PRAGMA synchronous: 0 off, 1 normal, 2 full.
   */
  public synchronized void setSynchronousLevel(int level) {
    if (database == null)
      return;
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("PRAGMA synchronous=" + Math.max(0, Math.min(2, level)), null);
      cursor.moveToNext();
    } catch (Exception e) {
      Logger.w(e, "Failed to set synchronous level");
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }
}
