/*
 * Keeps a singleton registry of Database objects, keyed first by integer scope and then by string
 * id. openDatabase looks a database up with findDatabase; if it is missing, createDatabase opens
 * one and registers it through addDatabase. As a connection delegate, the registry drops its
 * scope-3 databases when the connection is lost, and clear closes everything. Server messages
 * reach serverPushedUpdate and updateFeatureVisible, which write into these databases.
 * featureVisible and sessionDB read through the same lookup path.
 */
package com.jalvedex.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Vector;

public final class DatabaseManager implements ConnectionListener, Manageable {
	private static DatabaseManager instance = null;
	/**
	 * The outer key is the scope and the inner key is the dbId, so the same id can exist once in
	 * each scope.
	 */
	private HashMap<Integer, HashMap<String, Database>> databases = new HashMap<Integer, HashMap<String, Database>>();

	private DatabaseManager() {
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}
	
	public final synchronized void addDatabase(Database database) {
		if (database == null || database.getDbId() == null) {
			Logger.e("db or db name is null %s", database);
			return;
		}
		HashMap<String, Database> map = ensureMap(database.getScope());
		// For a duplicate id in the same scope, the first database stays registered and the second
		// is only logged.
		if (!map.containsKey(database.getDbId())) {
			map.put(database.getDbId(), database);
		} else {
			Logger.w("key already exists %s", database.getDbId());
		}
	}

	/**
	 * Stops connection callbacks first, then closes every database in every scope and empties the
	 * registry. One try covers the whole loop, so if one close throws, the databases after it are
	 * not closed and the registry is not cleared.
	 */
	@Override
	public final synchronized void clear() {
		try {
			if (AppContext.connection != null) {
				AppContext.connection.removeConnectionDelegate(this);
			}
		} catch (Exception e) {
			Logger.w(e, "Failed to removeConnectionDelegate");
		}
		try {
			for (HashMap<String, Database> dbMap : databases.values()) {
				for (Database database : dbMap.values()) {
					database.close();
				}
			}
			databases.clear();
		} catch (Exception e) {
			Logger.e("Failed to close databases: " + e);
		}
	}

	public final Database connectionDB() {
		return openDatabase("__connection__", 3);
	}

	protected final Database createDatabase(String dbId, int scope) {
		final Database database;
		// Scope 3 and below are opened in memory, and any scope below 3 is logged as well. Higher
		// scopes get a file whose name contains an MD5 of the SNS region joined to dbId with a
		// dot.
		if (scope <= 3) {
			if (scope != 3) {
				Logger.w("DB with scope below connection SHOULD be managed at other places, %s, %d", dbId, scope);
			}
			database = Database.openMemoryDatabase();
			database.setDbId(dbId);
			database.setScope(scope);
		} else {
			String hashedDBId = ZipUtil.md5(SocialManager.getInstance().getSocialConfig().getSNSRegion() + "." + dbId);
			String dbName;
			// Scope 6 names the file by scope and hash only, e.g. "6.<hash>.db", so the same file
			// is opened whichever user is signed in. Scopes 4 and 5 add the session user ID, e.g.
			// "4.<userId>.<hash>.db".
			if (scope == 6) {
				dbName = ReflectUtil.format("%d.%s.db", scope, hashedDBId);
			} else {
				dbName = ReflectUtil.format("%d.%d.%s.db", scope, AppContext.getSession().getUserID(), hashedDBId);
			}
			database = Database.openFileDatabase(dbName);
			database.setDbId(dbId);
			database.setScope(scope);
			// Only scope 4 is both above 3 and at most 4, so only scope 4 gets synchronous level
			// 0.
			if (scope <= 4) {
				database.setSynchronousLevel(0);
			}
		}
		// Registering before returning lets the next openDatabase with the same id and scope find
		// this database instead of opening another one.
		addDatabase(database);
		return database;
	}

	/**
	 * This method is not synchronized itself; it is reached only through addDatabase, which holds
	 * the lock.
	 */
	protected final HashMap<String, Database> ensureMap(int scope) {
		HashMap<String, Database> dbMap = databases.get(scope);
		if (dbMap == null) {
			dbMap = new HashMap<String, Database>();
			databases.put(scope, dbMap);
		}
		return dbMap;
	}

	public final synchronized int featureVisible(String feature) {
		Database database = sessionDB();
		int result = database.kvInt("k_visible_" + feature, -1);
		// -1 means the value is not stored yet. In that case the server is asked with message 109
		// and 0 is returned. Every call repeats the request until updateFeatureVisible saves an
		// answer.
		if (result == -1) {
			AppContext.connection.send(109, feature);
			result = 0;
		}
		return result;
	}

	public final synchronized Database findDatabase(String dbId, int scope) {
		final HashMap<String, Database> dbMap = databases.get(scope);
		return dbMap == null ? null : dbMap.get(dbId);
	}

	public final void initialize(Context context) {
		try {
			// We need to clean out the old temporary db
			String[] databaseNames = context.databaseList();
			for (int i = 0; i < databaseNames.length; i++) {
				String databaseName = databaseNames[i];
				// Matches the scope-4 file names built in createDatabase, so session files do not
				// carry over into a new initialize.
				if (databaseName.startsWith("4.") && databaseName.endsWith(".db")) {
					if (!context.deleteDatabase(databaseName)) {
						Logger.w("Failed to delete database %s", databaseName);
					} else {
						Logger.d("Deleted database %s", databaseName);
					}
				}
			}
			// The delegate is registered only after the cleanup loop, so an exception while
			// deleting also skips this registration.
			AppContext.connection.addConnectionDelegate(this);
		} catch (Exception e) {
			Logger.e(e, "Failed in WebDatabaseManager.initialize");
		}
	}

	@Override
	public final void onConnectionEstablished() {
	}

	@Override
	public final synchronized void onConnectionLost() {
		// Closes and forgets every scope-3 database, such as the one connectionDB opens, so the
		// next connectionDB call creates a new in-memory database.
		HashMap<String, Database> connectionDatabases = databases.get(3);
		if (connectionDatabases != null) {
			for (Database database : connectionDatabases.values()) {
				database.close();
			}
			databases.remove(3);
		}
	}

	/**
	 * Closes the databases of scopes 4 and 5, named by the user; they open again for the current user.
	 */
	public final synchronized void closeUserDatabases() {
		// Removing each scope map before closing means later openDatabase calls create new
		// entries, with the current session user ID in the file name.
		for (int scope = 4; scope <= 5; scope++) {
			HashMap<String, Database> userDatabases = databases.remove(scope);
			if (userDatabases != null) {
				for (Database database : userDatabases.values()) {
					database.close();
				}
			}
		}
	}

	public final synchronized Database openDatabase(String dbId, int scope) {
		Database database = findDatabase(dbId, scope);
		if (database == null) {
			database = createDatabase(dbId, scope);
		}
		return database;
	}

	public final synchronized void serverPushedUpdate(Vector message) {
		// Element 1 is the dbId, element 2 the scope, element 3 the SQL, and element 5 holds
		// optional bind arguments; element 4 is not read.
		String dbId = (String) message.get(1);
		int scope = ReflectUtil.intValue(message.get(2));
		// Scopes below 3 are ignored entirely.
		if (scope >= 3) {
			Database db = openDatabase(dbId, scope);
			Object[] updateParams = null;
			// The params vector is element 5, so a message needs six elements to carry it.
			if (message.size() > 5) {
				Vector params = (Vector) message.get(5);
				updateParams = params.toArray(new Object[params.size()]);
			}
			db.update((String) message.get(3), updateParams);
		}
	}

	public final Database sessionDB() {
		return openDatabase("__session__", 4);
	}

	public final Database settingDB() {
		return openDatabase("__setting__", 6);
	}

	public final synchronized void updateFeatureVisible(Vector message) {
		// Element 1 holds flat name/value pairs. For example, ["chat", 1, "shop", 0] stores
		// k_visible_chat as 1 and k_visible_shop as 0. The list needs an even length, because
		// get(i + 1) runs for every name.
		Vector<Object> features = (Vector<Object>) message.get(1);
		Database db = sessionDB();
		for (int i = 0; i < features.size(); i += 2) {
			String feature = (String) features.get(i);
			int visible = ReflectUtil.intValue(features.get(i + 1), 0);
			db.kvSaveInt("k_visible_" + feature, visible, -1);
		}
	}

}
