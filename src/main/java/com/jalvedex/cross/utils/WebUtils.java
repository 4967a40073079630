package com.jalvedex.cross.utils;

import android.util.Base64;

import com.jalvedex.cross.internal.CPConfig;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL and wire helpers of the cross-promotion part.
 */
public final class WebUtils {
	/** Key of the wire encoding of device values; the ad server holds the same key. */
	private static final byte[] KEY = { 'p', 'p', 'y', '-', 'c', 'r', 'o', 's', 's' };

	private WebUtils() {
	}

	/** The URL, or null when the text is not one (URLRequest reports null as failed). */
	public static URL createURL(String url) {
		try {
			return new URL(url);
		} catch (Exception e) {
			Utils.e(e, "bad url " + url);
			return null;
		}
	}

	/** The base URL with the parameters appended as a URL-encoded query. */
	public static String compositeUrl(String base, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder(base);
		char sep = base.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				sep = '&';
			}
		} catch (Exception e) {
			Utils.e(e, "failed to encode parameters");
		}
		return sb.toString();
	}

	/** The response body as UTF-8 text, or null when it cannot be read. */
	public static String connToString(URLConnection conn) {
		InputStream in = null;
		try {
			in = Utils.getInputStream(conn);
			return new String(Utils.readFromInput(in), "UTF-8");
		} catch (Exception e) {
			Utils.e(e, "failed to read the response");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Utils.w(e, "failed to close the response");
				}
			}
		}
	}

	/** Reversible wire encoding: UTF-8 bytes XOR KEY, URL-safe Base64. */
	public static String encrypt(String s) {
		try {
			byte[] b = String.valueOf(s).getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				b[i] ^= KEY[i % KEY.length];
			}
			return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			Utils.e(e, "encrypt failed");
			return "";
		}
	}

	/** The query part that carries CPConfig.TOKEN, appended to ad server URLs. */
	public static String getToken() {
		try {
			return "&token=" + URLEncoder.encode(CPConfig.TOKEN == null ? "" : CPConfig.TOKEN, "UTF-8");
		} catch (Exception e) {
			Utils.e(e, "failed to encode the token");
			return "";
		}
	}
}
