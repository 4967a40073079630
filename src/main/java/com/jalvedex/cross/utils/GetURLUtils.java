/*
 * Fetches the server configuration through a signed token request, then starts banner and panel
 * loading. getURL() sends encrypted device identifiers, the app key, a timestamp and an MD5
 * signature, running the request on the caller's thread. When ret is 0, it stores the returned
 * URLs, token and timeout in CPConfig. It then restarts registered banners that have no data, and
 * for ad types 0 and 2 calls downloadPanel(). downloadPanel() runs on its own thread and hands the
 * parsed entries to DownloadPanelImage.
 */
package com.jalvedex.cross.utils;

import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.url.URLRequest;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetURLUtils {

	/**
	 * Values 0 and 2 enable the panel download after a successful token request.
	 */
	public static int adType = 0;

	/** PANEL类型 */
	public static int panelType = 21;
	
	/**
	 * True while a token request is being handled; both callbacks clear it, and getURL() refuses
	 * to start another until then.
	 */
	public static boolean IS_REQUEST = false;
	
	/**
	 * Created lazily, and addBanner() skips banners already present.
	 */
	private static ArrayList<BannerAdView> banners = null;

	public static void addBanner(BannerAdView banner) {
		if (banners == null) {
			banners = new ArrayList<BannerAdView>();
		}
		if (!banners.contains(banner))
			banners.add(banner);
		Utils.d(" update banner start length " + banners.size());
	}

	private static void updateBanner() {
		if (banners != null) {
			for (BannerAdView b : banners) {
				// Only banners whose getArray() is still null are restarted, so loaded banners
				// keep their data.
				if (b.getArray() == null)
					b.startRequest();
			}
		}
	}

	public static void clearBanner() {
		if (banners != null) {
			for (BannerAdView b : banners) {
				b.stop();
			}
			banners.clear();
			// Set to null so the next addBanner() starts a fresh list.
			banners = null;
		}
	}

	public static void getURL(String app, String secret) {
		if (Utils.isEmpty(app) || Utils.isEmpty(secret) || IS_REQUEST)
			return;

		IS_REQUEST = true;

		HashMap<String, Object> para = new HashMap<String, Object>();
		// An unset telephony id becomes an empty string, so the same value goes into both the duid
		// parameter and the signature input.
		final String duid = SysUtils.TELE_DEVICE_ID!=null?SysUtils.TELE_DEVICE_ID:"";
		para.put("duid", WebUtils.encrypt(duid));
		para.put("device", WebUtils.encrypt(SysUtils.DEVICE_ID));
		para.put("mac", WebUtils.encrypt(SysUtils.WIFI_MAC));
		para.put("app_key", app);
		final long current = System.currentTimeMillis();
		para.put("ts", current);
		// The signature hashes the plain identifiers in the order duid, device id, app key, MAC,
		// timestamp, secret, while the parameters carry encrypted forms and the secret itself is
		// never sent.
		String sig = Utils.md5(duid + SysUtils.DEVICE_ID
				+ app + SysUtils.WIFI_MAC + current + secret);
		Utils.d("signature "+sig+"yuan = "+SysUtils.TELE_DEVICE_ID+" aaa ="+SysUtils.DEVICE_ID+"bbb="+app + current);
		para.put("signature", sig);
		para.put("v", 1);
		Utils.w(WebUtils.compositeUrl(CPConfig.HOST + CPConfig.TOKEN_URL,
				para));
		URLRequest req = new URLRequest(WebUtils.createURL(WebUtils.compositeUrl(CPConfig.HOST
				+ CPConfig.TOKEN_URL, para)));
		req.setDelegate(new URLRequest.Delegate() {

			@Override
			public void Failed(URLConnection connection, int statusCode) {
				Utils.w("url connection failed statuscode = " + statusCode);
				IS_REQUEST = false;
			}

			@Override
			public void Finished(URLConnection connection) {
				String content = WebUtils.connToString(connection);
				Utils.w("content ttt   "+content);
				JSONObject json = Utils.parseJsonObject(content);
				int ret = Utils.jsonInt(json, "ret", -1);
				JSONObject data = Utils.getJson(json,"data");
				String msg = Utils.jsonString(json, "msg",null);
				// Only ret 0 counts as success; otherwise the server's msg is logged.
				if (ret == 0 ) {
					if (data != null) {
						CPConfig.BANNER_URL = Utils.jsonString(data,
								"get_banner","");
						CPConfig.PANEL_URL = Utils.jsonString(data, "get_panel","");
						CPConfig.TOKEN = Utils.jsonString(data, "token","");
						CPConfig.PANEL_REQUEST_URL = Utils.jsonString(data,
								"get_json_panel", "");
						CPConfig.TIME_OUT = Utils.jsonInt(data, "timeout", 0);
						Utils.d("finished data"+data.toString()+" and start load webview");
						updateBanner();
						if (adType == 0 || adType == 2) {
							if (Utils.isEmpty(CPConfig.PANEL_REQUEST_URL)) {
								// Cleared here because this return skips the reset at the end of
								// Finished.
								IS_REQUEST = false;
								return;
							}
							downloadPanel(panelType);
						}
					}
				} else {
					Utils.w("Authentication failed, error is:" + msg);
				}
				IS_REQUEST = false;
			}

		});
		// Runs on the caller's thread, so getURL() blocks until the response has been handled.
		req.run();
	}
	
	/**
	 * 
	 * @param type 热点广告类型
	 */
	public static void downloadPanel(final int type){
		new Thread() {
			@Override
			public void run() {
				// The "{1}" placeholder is replaced by the type, so type 21 puts "21" there, and
				// the token is appended after.
				String url = CPConfig.PANEL_REQUEST_URL.replace("{1}", new Integer(type).toString()) + WebUtils.getToken();
				URLRequest req = new URLRequest(WebUtils.createURL(url));
				req.setDelegate(new URLRequest.Delegate() {
					
					@Override
					public void Finished(URLConnection connection) {
						String content = WebUtils.connToString(connection);
						JSONObject json = Utils.parseJsonObject(content);
						int ret = Utils.jsonInt(json, "ret", -1);
						// The payload is nested: the outer "data" is a JSON string whose own
						// "data" field holds the array as a string.
						String con = Utils.jsonString(
								Utils.parseJsonObject(Utils.jsonString(json, "data",null)), "data","");
						JSONArray array =Utils.parseJsonArray(con); 
						if (ret == 0) {
							JSONObject[] arr = new JSONObject[array.length()];
							for (int i = 0; i < array.length(); i++) {
								try {
									// An element that fails to parse leaves null at its index, and
									// that null is passed on to set().
									arr[i] = array.getJSONObject(i);
								} catch (JSONException e) {
									Utils.e(e,"Failed to get a jsonobject from JsonArray");
								}
							}
							DownloadPanelImage.getInstance().set(arr, type);
						}
					}
					
					@Override
					public void Failed(URLConnection connection, int statusCode) {
						Utils.w("panel request  url connection failed url =  "+connection.getURL()+"statuscode = "+statusCode);
					}
				});
				req.run();
			}
		}.start();
	}
}
