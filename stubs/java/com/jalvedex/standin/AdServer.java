// Stand-in for the cross-promotion ad service (the server behind CPConfig.HOST): a loopback HTTP
// server that issues tokens, lists banners and panels, and serves placeholder images.
package com.jalvedex.standin;

import com.jalvedex.cross.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a catalogue of games in memory. The first game is the client app ({@link #appId()},
 * {@link #secret()}); the lists a client gets promote every other game. Every list, page and image
 * URL it hands out carries a query, so that the client can append its "&token=..." part.
 * <ul>
 * <li>/xpromt/credit/get_token: checks the md5 signature over the decoded duid, device, app key,
 * mac, ts and the app's secret; answers ret 0 with the service URLs and a new token, or ret != 0
 * with msg.</li>
 * <li>/xpromt/banner/list?type=N, /xpromt/panel/list?type=N: the games as banner/panel entries
 * (url, click_url, name, desc). A panel entry's click_url carries the token (the panel opens it as
 * given); the banner appends its own.</li>
 * <li>/xpromt/panel/page, /xpromt/click: HTML pages; /xpromt/creative and the image paths
 * CPConfig names: solid-colour PNGs.</li>
 * </ul>
 */
public class AdServer {
	/** Key of the client's WebUtils.encrypt encoding. */
	private static final byte[] KEY = { 'p', 'p', 'y', '-', 'c', 'r', 'o', 's', 's' };
	/** The fixed image paths of CPConfig and DownloadPanelImage. */
	private static final String[] IMAGES = { "24K-STAR.jpg", "14K-STAR.jpg", "play-big.png",
			"play-small.png", "closeBtn2.png", "slogan.png", "closeBanner.png" };
	private static final int TIMEOUT = 300000;

	private final SecureRandom random = new SecureRandom();
	private final List<String[]> games = new ArrayList<String[]>(); // {id, secret, name, desc}
	private final Map<String, String> tokens = new HashMap<String, String>(); // token -> app id
	private HttpServer server;
	private ExecutorService executor;

	public AdServer() {
		String[] names = { "Pocket Farm", "Star Racer", "Tile Quest", "Moon Miner", "Word Storm",
				"Pixel Chef", "Deep Dive" };
		for (int i = 0; i < names.length; i++) {
			games.add(new String[] { "app" + hex(4), hex(16), names[i],
					names[i] + " - free to play" });
		}
	}

	/** The client app's key. */
	public String appId() {
		return games.get(0)[0];
	}

	/** The client app's secret. */
	public String secret() {
		return games.get(0)[1];
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AdServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized int port() {
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private String base() {
		return "http://127.0.0.1:" + port();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/xpromt/credit/get_token")) {
				json(ex, getToken(q));
			} else if (path.equals("/xpromt/banner/list")) {
				json(ex, list(q, false));
			} else if (path.equals("/xpromt/panel/list")) {
				json(ex, list(q, true));
			} else if (path.equals("/xpromt/panel/page")) {
				page(ex, q);
			} else if (path.equals("/xpromt/click")) {
				click(ex, q);
			} else if (path.equals("/xpromt/creative")) {
				creative(ex, q);
			} else if (path.startsWith("/images/xpromt/images/")) {
				String name = path.substring("/images/xpromt/images/".length());
				if (Arrays.asList(IMAGES).contains(name)) {
					send(ex, 200, "image/png", SocialServer.png(48, 48, name.hashCode()));
				} else {
					send(ex, 404, "text/plain", "no such image".getBytes("UTF-8"));
				}
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private synchronized JSONObject getToken(Map<String, String> q) throws Exception {
		String app = q.get("app_key");
		String[] game = game(app);
		if (game == null)
			return error(-1, "unknown app_key " + app);
		String duid = decrypt(q.get("duid"));
		String device = decrypt(q.get("device"));
		String mac = decrypt(q.get("mac"));
		String ts = q.get("ts");
		if (duid == null || device == null || mac == null || ts == null)
			return error(-2, "missing parameters");
		String expected = Utils.md5(duid + device + app + mac + ts + game[1]);
		if (!expected.equals(q.get("signature")))
			return error(-3, "bad signature");
		String token = hex(16);
		tokens.put(token, app);
		JSONObject data = new JSONObject();
		data.put("get_banner", base() + "/xpromt/banner/list?type={1}");
		data.put("get_json_panel", base() + "/xpromt/panel/list?type={1}");
		data.put("get_panel", base() + "/xpromt/panel/page?token=" + token);
		data.put("token", token);
		data.put("timeout", TIMEOUT);
		return new JSONObject().put("ret", 0).put("data", data);
	}

	/** The other games than the token's app, as banner (data = array) or panel list. */
	private synchronized JSONObject list(Map<String, String> q, boolean panel) throws Exception {
		String app = tokens.get(q.get("token"));
		if (app == null)
			return error(-4, "bad token");
		int type;
		try {
			type = Integer.parseInt(q.get("type"));
		} catch (Exception e) {
			return error(-5, "bad type " + q.get("type"));
		}
		JSONArray items = new JSONArray();
		for (String[] g : games) {
			if (g[0].equals(app))
				continue;
			JSONObject item = new JSONObject();
			item.put("url", base() + "/xpromt/creative?game=" + g[0] + "&type=" + type);
			item.put("click_url", base() + "/xpromt/click?game=" + g[0] + (panel ? "&token=" + q.get("token") : ""));
			item.put("name", g[2]);
			item.put("desc", g[3]);
			items.put(item);
		}
		return new JSONObject().put("ret", 0).put("data",
				panel ? new JSONObject().put("data", items) : items);
	}

	private void page(HttpExchange ex, Map<String, String> q) throws Exception {
		String app;
		synchronized (this) {
			app = tokens.get(q.get("token"));
		}
		if (app == null) {
			send(ex, 403, "text/plain", "bad token".getBytes("UTF-8"));
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><h1>More Free Games</h1><ul>");
		for (String[] g : games) {
			if (!g[0].equals(app))
				html.append("<li><a href=\"/xpromt/click?game=").append(g[0]).append("&token=")
						.append(q.get("token")).append("\">").append(g[2]).append("</a></li>");
		}
		send(ex, 200, "text/html", html.append("</ul></body></html>").toString().getBytes("UTF-8"));
	}

	/** The game asked for, when it and the token are known; else answers 403 and gives null. */
	private String[] knownGame(HttpExchange ex, Map<String, String> q) throws Exception {
		String[] g = game(q.get("game"));
		boolean known;
		synchronized (this) {
			known = tokens.containsKey(q.get("token"));
		}
		if (g == null || !known) {
			send(ex, 403, "text/plain", "bad game or token".getBytes("UTF-8"));
			return null;
		}
		return g;
	}

	private void click(HttpExchange ex, Map<String, String> q) throws Exception {
		String[] g = knownGame(ex, q);
		if (g == null)
			return;
		send(ex, 200, "text/html", ("<html><body><h1>" + g[2] + "</h1><p>" + g[3]
				+ "</p></body></html>").getBytes("UTF-8"));
	}

	/** A game's creative for an ad type: large (10) 300x180, banner 320x50, panel 182x89. */
	private void creative(HttpExchange ex, Map<String, String> q) throws Exception {
		String[] g = knownGame(ex, q);
		if (g == null)
			return;
		String type = String.valueOf(q.get("type"));
		int w = 182, h = 89;
		if (type.equals("10")) {
			w = 300;
			h = 180;
		} else if (type.equals("12")) {
			w = 320;
			h = 50;
		}
		send(ex, 200, "image/png", SocialServer.png(w, h, (g[0] + type).hashCode()));
	}

	private synchronized String[] game(String id) {
		for (String[] g : games) {
			if (g[0].equals(id))
				return g;
		}
		return null;
	}

	private static JSONObject error(int ret, String msg) throws JSONException {
		return new JSONObject().put("ret", ret).put("msg", msg);
	}

	private static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json", o.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	/** Reverses WebUtils.encrypt; null when the text is absent or not Base64. */
	private static String decrypt(String s) {
		if (s == null)
			return null;
		try {
			byte[] b = Base64.getUrlDecoder().decode(s);
			for (int i = 0; i < b.length; i++) {
				b[i] ^= KEY[i % KEY.length];
			}
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
