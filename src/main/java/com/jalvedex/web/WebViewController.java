/*
 * Activity that hosts one WebView: it enables JavaScript, registers WebScriptBase under its name,
 * sets the session cookie for the url, and then either renders stored page content from the
 * PageDatabase or loads the url over the network. callJS lets other code run script in the page,
 * and onDestroy tears the WebView down.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.core.UpdateRequestHandler;
import com.jalvedex.core.UserSession;

/**
 * Shows a server page (Intent extra "url", absolute) in a WebView with the WebScriptBase bridge.
 * A page the server pushed (fresh in the PageDatabase) is shown from there instead of loaded.
 * The page is loaded with the session's "sid" cookie, as HttpRequest sends it.
 */
public class WebViewController extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen is the default when the extra is absent; requestWindowFeature must come
		// before setContentView below.
		if (getIntent().getBooleanExtra("fullscreen", true)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebScriptBase(this), WebScriptBase.NAME);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String url = getIntent().getStringExtra("url");
		String sessionKey = UserSession.getInstance().getSessionKey();
		// With no session key no cookie is set, so the page loads without a sid.
		if (sessionKey != null)
			CookieManager.getInstance().setCookie(url, "sid=" + sessionKey);
		// The last path segment names the page, e.g. a url ending in /page/friends.html looks up
		// "friends.html"; a url with no path gives null and skips the lookup.
		String page = Uri.parse(url).getLastPathSegment();
		String content = page == null ? null
				: UpdateRequestHandler.getInstance().getPageDatabase().newPageContent(page, true);
		// Using the url as base lets relative links and scripts in the stored content resolve as
		// if the page had been loaded from the server.
		if (content != null)
			webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", url);
		else
			webView.loadUrl(url);
	}

	/**
	 * Runs a script in the page (on the main thread).
	 */
	public void callJS(final String script) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// evaluateJavascript must run on the UI thread, hence the runOnUiThread wrapper.
				webView.evaluateJavascript(script, null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// After destroy the WebView must not be used again, including by a callJS that arrives
		// late.
		webView.destroy();
		super.onDestroy();
	}
}
