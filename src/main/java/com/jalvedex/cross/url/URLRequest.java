/*
 * Performs one blocking HTTP GET on the calling thread and reports the result to a Delegate.
 * Callers construct it with a URL, set a delegate, then call run(). A 200 response calls Finished
 * with the still-open connection. Any other code, or an IOException, calls Failed instead. The
 * connection is disconnected in finally, so a delegate must read the body inside its callback.
 */
package com.jalvedex.cross.url;

import com.jalvedex.cross.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class URLRequest implements Runnable {

	private URL url;
	private HttpURLConnection conn = null;
	private Delegate delegate = null;

	public URLRequest(URL url) {
		this.url = url;
	}

	public void setDelegate(Delegate d) {
		delegate = d;
	}

	public void cancelDelegate() {
		delegate = null;
	}

	public String getURL() {
		return this.url.toString();
	}
	
	public HttpURLConnection getConn() {
		return conn;
	}
	
	@Override
	public void run() {
		// Stays -1 when no response code was obtained, and that value is passed to Failed.
		int statusCode = -1;

		try {
			if (url == null) {
				delegate.Failed(conn, statusCode);
				delegate = null;
			}else {
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Only the connect timeout is set, in milliseconds.
				conn.setConnectTimeout(5000);
				conn.connect();
				statusCode = conn.getResponseCode();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					if (delegate != null) {
						delegate.Finished(conn);
						// The delegate is cleared after one call, so a later run() on the same
						// object reports nothing.
						delegate = null;
					}
				} else {
					if (delegate != null) {
						delegate.Failed(conn, statusCode);
						delegate = null;
					}
				}
			}
		} catch (IOException e) {
			if (delegate != null) {
				delegate.Failed(conn, -1);
			}
			Utils.e(e,"url connection error of IOException");
		} finally {
			// Runs after the callback has returned, so body reads inside Finished come before the
			// disconnect.
			if (conn != null)
				conn.disconnect();
		}
	}

	public interface Delegate {

		public abstract void Finished(URLConnection connection);

		public abstract void Failed(URLConnection connection, int statusCode);

	}
}
