/*
 * Shows a web page inside a title-less dialog: a light panel holds a WebView with a large spinner
 * centred over it, and a close image sits at the top-right corner. init builds the view tree,
 * sizes the dialog from the screen size by orientation, queues the URL load and sets the content.
 * The inner WebViewClient keeps navigation in the WebView, shows the spinner from page start to
 * page finish, and on a load error shows an alert whose OK cancels the dialog. Back goes through
 * the WebView's history first and cancels the dialog once there is nothing left to go back to.
 */
package com.jalvedex.cross.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvedex.cross.utils.Utils;

public class PanelDialog extends Dialog {
	/**
	 * Used for orientation checks and for building the error alert. It must be an Activity,
	 * because init casts it to read the display metrics.
	 */
	private Context context = null;
	private ProgressBar progressBar;
	private RelativeLayout root = null;
	private WebView webView = null;
	private ImageView closeButton = null;
	private RelativeLayout content = null;
	private String url = null;
	public PanelDialog(Context context,int theme,String url) {
		super(context, theme);
		// This has to come before setContentView, which init calls at its end.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.url = url;
		init(context);
	}
	
	public PanelDialog(Context context, String url) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.url = url;
		init(context);
	}
	
	private void init(Context context) {
		root = new RelativeLayout(context);
		root.setBackgroundColor(Color.TRANSPARENT);
		content = new RelativeLayout(context);
		content.setBackgroundColor(0xf3e8e8e8);
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The content inset is Utils.rp(context, 25) on the left, top and right, with none at the
		// bottom. The close image, aligned to the root's top-right, therefore lands in that corner
		// margin.
		contentLp.setMargins(Utils.rp(context, 25), Utils.rp(context, 25),Utils.rp(context, 25), 0);
		root.addView(content, contentLp);

		closeButton = new ImageView(context);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() closes the whole dialog.
				cancel();
			}
		});
		RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Added after content, so the close image is drawn above the panel.
		root.addView(closeButton, closeButtonLp);

		webView = new WebView(context);
		webView.setWebViewClient(new CPWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false); 
        webView.setVerticalScrollBarEnabled(false);
		
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setVisibility(View.VISIBLE);
		// The same params object is set on the progress bar and passed again when it is added to
		// content.
		RelativeLayout.LayoutParams l=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		l.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(l);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// These margins are raw pixels, wider in portrait than in landscape.
		adjustParams(lp);
		content.addView(webView, lp);
		// Added after the WebView, so the spinner is drawn on top of the page.
		content.addView(progressBar,l);
		
		// Screen pixel sizes feed adjustScreen, which sets the dialog root's size.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		RelativeLayout.LayoutParams params =adjustScreen(w,h);
		
		loadUrl(webView, url);
		// The load is posted, so it runs on the WebView's message queue after init has returned
		// and the content is set.
		setContentView(root, params);
	}
	
	private void adjustParams(RelativeLayout.LayoutParams lp) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
			lp.setMargins(8, 35, 8, 35);
		} else {
			lp.setMargins(30, 30, 30, 30);
		}
	}

	private RelativeLayout.LayoutParams adjustScreen(float w,float h) {
		Utils.w("w = "+w+"h = "+h);
		float params_h,params_w ;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
			// In landscape the dialog takes 300/480 of the screen height and 770/800 of the width,
			// so an 800x480 screen gives 770x300.
			params_h=300*h/480;
			params_w=770*w/800;
		} else {
			// In portrait the fractions are 545/800 and 440/480, so a 480x800 screen gives
			// 440x545.
			params_h=545*h/800;
			params_w=440*w/480;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)params_w, (int)params_h);
		return params;
	}
	
	/**
	 * view.post runs the load on the UI thread that owns the WebView.
	 */
	public void loadUrl(final WebView view,final String url){
		view.post(new Runnable(){
			public void run() {
				view.loadUrl(url);
			}
		});
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back with history goes back one page and consumes the key. Back without history cancels
		// the dialog and drops the WebView reference. Every other key uses default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.cancel();
            webView = null;
		}else{
			return super.onKeyDown(keyCode,keyEvent);
		}
		
		return true;
	}
	private class CPWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false makes the WebView load every link itself instead of handing it to
			// another app.
			return false;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			// bringToFront keeps the spinner above the WebView while a page loads.
			progressBar.bringToFront();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The alert is posted through a Handler on the current thread's looper rather than
			// shown inside the callback itself.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// cancel() here resolves to PanelDialog, so OK closes the whole panel along
					// with the alert.
					new AlertDialog.Builder(context).setTitle("error").setMessage("ConnectionError").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel();
						}
					}).show();
				}
			});
		}
	}
}
