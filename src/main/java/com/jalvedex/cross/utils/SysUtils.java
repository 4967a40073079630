/*
 * Static holder of device and display facts, filled by initialize(Context) and left null or 0
 * until then. GetURLUtils reads TELE_DEVICE_ID, DEVICE_ID and WIFI_MAC from it for signing. Each
 * probe sits in its own try, so one failure leaves only its fields unset while the later probes
 * still run.
 */
package com.jalvedex.cross.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

public class SysUtils {

	public static String DEVICE_ID;

	public static String TELE_DEVICE_ID;

	public static String DEVICE_NAME;

	public static String WIFI_MAC;

	public static String PHONE_NUMBER;

	public static String ANDROID_ID;

	public static boolean EXTERNAL_STORAGE_WRITABLE = false;

	public static int WIDTH;

	public static int HEIGHT;

	public static String MODEL_NAME;

	public static String VERSION_NAME;

	private SysUtils() {
	}

	public static void initialize(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// If this throws, TELE_DEVICE_ID stays null and DEVICE_ID falls back to ANDROID_ID
			// below.
			TELE_DEVICE_ID = tm.getDeviceId();
			DEVICE_NAME = tm.getSubscriberId();
		} catch (Exception e) {
			Utils.e(e, "Failed to get tele info");
		}

		try {
			ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (ANDROID_ID == null || ANDROID_ID.length() == 0)
				ANDROID_ID = "";
		} catch (Exception e) {
			Utils.w(e, "Failed to get ANDROID_ID");
		}

		// Prefers the telephony id, then ANDROID_ID, then an empty string.
		DEVICE_ID = (TELE_DEVICE_ID != null ? TELE_DEVICE_ID : ANDROID_ID);
		if (DEVICE_ID == null)
			DEVICE_ID = "";
		if (DEVICE_NAME == null)
			DEVICE_NAME = "";

		MODEL_NAME = Build.DEVICE;
		VERSION_NAME = Build.VERSION.RELEASE;

		try {
			WindowManager wm = (WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			WIDTH = display.getWidth();
			HEIGHT = display.getHeight();
		} catch (Exception e) {
			Utils.e(e, "Failed to get display info");
		}

		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File tmp = new File(Environment.getExternalStorageDirectory(),
						"__ppy_tmp");
				// A leftover file is deleted first, so createNewFile() returns true only when a
				// new file can actually be made there.
				if (tmp.exists())
					tmp.delete();
				if (tmp.createNewFile()) {
					EXTERNAL_STORAGE_WRITABLE = true;
					tmp.delete();
				}
			}
		} catch (Exception e) {
			Utils.w(e, "Failed to test external storage writable");
		}

		try {
			WifiManager wifi = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// A null MAC becomes an empty string, so the signature concatenation in GetURLUtils
			// gets no "null" text.
			if (info.getMacAddress() != null)
				WIFI_MAC = info.getMacAddress();
			else
				WIFI_MAC = "";
		} catch (Exception e) {
			Utils.w(e, "Failed to get WIFI MAC");
		}

		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getLine1Number() != null) {
				PHONE_NUMBER = tm.getLine1Number();
			} else {
				PHONE_NUMBER = "";
			}
		} catch (Exception e) {
			Utils.e(e, "Failed to get phone number");
		}

	}

}
