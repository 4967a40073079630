/*
 * Records purchase verifications in a private SQLite file, one row per payment secret together
 * with its verify URL. The constructor opens the file and creates the table. PurchaseManager then
 * inserts a row when it starts a verification, lists the rows to resend them, and deletes a row
 * once the server has answered. So a record outlives the process until a reply arrives.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

public final class PurchaseHistory {
	private int serverId;
	private SQLiteDatabase database;

	@SuppressWarnings("unused")
	private PurchaseHistory() {
	}

	protected PurchaseHistory(int sid) {
		this.serverId = sid;
		// The handle stays open from construction until close.
		database = AppContext.getApplicationContext().openOrCreateDatabase(getDBname(), Context.MODE_PRIVATE, null);
		createInitialTables();
	}

	private String getDBname() {
		String hashed = ZipUtil.md5("papaya_inappbilling_server_verify");
		// For example, sid 7 gives "inappbilling.7.<hash>.db", so each server id gets its own
		// file.
		return ReflectUtil.format("inappbilling.%d.%s.db", serverId, hashed);
	}

	public static Button getPaymentButton(Activity activity, int merchantNumber, int style) {
		return null;

	}

	public static void hideButton(View view) {

	}

	public static void initialize(Context context) {
	}

	public static void onActivityFinished(int requestCode, Intent data) {

	}

	public static void showCheckoutButton (PaymentView button, int merchantNumber, final int orderNumber, int style, final String optionalArg) {
	}

	public static void showPayment(final Activity activity, final float amount,
			final String message) {

	}

	public final void close() {
		if (database != null) {
			database.close();
		}
	}

	void createInitialTables() {
		// paymentSecret is the primary key, so insertPurchase's REPLACE overwrites any record that
		// has the same secret.
		createTable("create table if not exists papaya_inappbilling_history (url text, paymentSecret integer,primary key(paymentSecret))");
	}

	public synchronized final boolean createTable(String sql) {
		if (database != null) {
			try {
				database.execSQL(sql);
				return true;
			} catch (SQLException e) {
				Logger.e(e, "Failed to create table with sql %s", sql);
			}
		}
		return false;
	}

	public final boolean deletePurchase(Long orderSecret) {
		String sql = ReflectUtil.format("delete from %s where %s=?", "papaya_inappbilling_history", "paymentSecret");
		boolean result = update(sql, orderSecret);
		Logger.d("delete sql: %s, ret: %s", sql, result);
		return result;
	}

	/**
	 * The array is sized from the cursor count, so an empty table gives a zero-length array. If
	 * reading a row throws, the remaining slots stay null.
	 */
	public final PurchaseRecord[] getPurchaseList() {
		PurchaseRecord purchaseList[] = null;
		Cursor cursor = database.query("papaya_inappbilling_history", new String[] {"paymentSecret", "url" }, null, null, null, null, null);
		if (cursor != null) {
			try {
				purchaseList = new PurchaseRecord[cursor.getCount()];
				int i = 0;
				while (cursor.moveToNext()) {
					purchaseList[i] = new PurchaseRecord(cursor.getString(1), cursor.getLong(0));
					i++;
				}
			} catch (Exception e) {
				Logger.e(e, "Failed to get purchase lists.");
			} finally {
				cursor.close();
			}
		}
		return purchaseList;
	}

	public final void insertPurchase(PurchaseRecord record) {
		if (database != null) {
			try {
				String sql = ReflectUtil.format("REPLACE INTO %s (%s, %s) VALUES (?, ?)", "papaya_inappbilling_history", "url", "paymentSecret");
				// The secret comes from PurchaseRecord and is the key that deletePurchase later
				// removes.
				database.execSQL(sql, new Object[] { record.getURL().toString(), record.getSecret() });
			} catch (Exception e) {
				Logger.e("Failed to save (%d, %s), %s", record.getSecret(), record.getURL(), e);
			}
		}
	}

	public synchronized final boolean update(String sql, Object... data) {
		if (database != null) {
			try {
				// Swapping null for an empty array guarantees execSQL always receives an array of
				// bind arguments.
				if (data == null) {
					data = new Object[0];
				}
				database.execSQL(sql, data);
				return true;
			} catch (SQLException e) {
				Logger.e(e, "failed to update %s, args %s", sql, ReflectUtil.toString(data));
			}
		}
		return false;
	}

}
