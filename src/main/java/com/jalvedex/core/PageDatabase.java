/*
 * Adds a page table to Database that maps a page name to its content, a type and a version.
 * savePage stamps each row with the number stored under k_version, updatePage marks a row by
 * setting its version to -1, and newPageContent can skip marked rows.
 */
package com.jalvedex.core;

import android.database.Cursor;

public final class PageDatabase extends Database {

	public PageDatabase(String dbName) {
		super(dbName);
	}

	@Override
	protected final void createInitialTables() {
		super.createInitialTables();
		createPageTable();
	}

	protected final void createPageTable() {
		createTable("create table if not exists page (name TEXT, content TEXT, type INTEGER, version INTEGER, PRIMARY KEY(name))");
	}

	public final int getVersion() {
		return kvInt("k_version", 0);
	}

	public final synchronized String newPageContent(String pageName, boolean hasAllData) {
		String result = null;
		if (database != null) {
			Cursor cursor = null;
			// With hasAllData, rows that updatePage set to version -1 are excluded, so the method
			// returns null for such a page.
			if (hasAllData) {
				cursor = database.rawQuery("SELECT content FROM page WHERE name=? and version > -1", new String[] { pageName });
			} else {
				cursor = database.rawQuery("SELECT content FROM page WHERE name=?", new String[] { pageName });
			}
			if (cursor != null) {
				try {
					if (cursor.moveToNext()) {
						result = cursor.getString(0);
					}
				} catch (Exception e) {
					Logger.w(e, "Failed to newPageContent %s", pageName);
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}

	public final void savePage(String pageName, String content) {
		if (pageName != null && content != null) {
			// REPLACE on the primary key name overwrites any existing row. Because type is not
			// listed, it becomes null, even after an earlier updatePage.
			update("REPLACE INTO page (name, content, version) VALUES (?, ?, ?)", pageName, content, getVersion());
		}
	}

	public final void setVersion(int version) {
		kvSaveInt("k_version", version, -1);
	}

	public final void updatePage(String pageName, int type) {
		update("UPDATE page SET type=?, version=-1 WHERE name=?", type, pageName);
	}

}
