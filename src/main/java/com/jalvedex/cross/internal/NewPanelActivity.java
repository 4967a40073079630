/*
 * Shows a panel screen that slides in from the top or bottom with a title bar, a close button, a
 * web-content layout and a bottom image, then slides back out before finishing. onCreate reads the
 * intent extras, sizes every region from the display metrics and orientation, starts two
 * background image downloads, and then init builds the view tree. The downloads fill the shared
 * bitmap array from worker threads and hand the result to the main thread through the handler.
 * IS_ANIMATION is shared by the animation listeners and the input handlers so that input is
 * dropped during slides. The WebView client sends every link to an external app and closes the
 * screen after a load-error dialog.
 */
package com.jalvedex.cross.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.jalvedex.cross.cache.Cache;
import com.jalvedex.cross.url.URLRequest;
import com.jalvedex.cross.utils.DownloadPanelImage;
import com.jalvedex.cross.utils.Utils;
import com.jalvedex.cross.utils.WebUtils;
import com.jalvedex.cross.view.DashedLineView;
import com.jalvedex.cross.view.PanelTitleBar;
import com.jalvedex.cross.view.WebViewLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NewPanelActivity extends Activity {

	private RelativeLayout root = null;
	private WebViewLayout panel = null;
	private PanelTitleBar titleBar = null;
	private DashedLineView frame = null;
	private ImageView bottomImage = null;
	private ImageView closeIcon = null;
	private RelativeLayout content = null;
	private static long currentTime = 0l ;
	
	/**
	 * Screen size in pixels, replaced in onCreate; both slide animations move by h, and
	 * adjustScreen overwrites both fields.
	 */
	private float w = 480 ;
	private float h = 800 ;
    /**
     * Added on both sides of the 448-unit portrait panel width, giving 458 units.
     */
    public static int w_shadow = 5 ;
	private int h_topback = 58 ;
	private int h_wvtobottom = 70 ; 
	private int h_toptowv = 16  ;
	private int w_wvtoright = 16 ;
    public static final int ID_TOP_TV = 1;
	private int h_dly   ;
	private int h_dl	;
	private int w_dl	;
	private int w_dlx	;
	private static final int ID_WV = 5 ;
	private float topBackTextSize = 25f ;
	private float botoomTextSize = 10f ;
	
	private int closeW = 58 ;
	private int closeImage = 25 ;
	
	/**
	 * 0 slides the panel in from and out to the top; any other value uses the bottom.
	 */
	private int showType = 0 ;
	
	public static boolean ISDATA = true ;
	
	
 	/**
 	 * Passed to WebViewLayout; 20 hides the bottom image. It is replaced by the "type" extra,
 	 * which reads as 0 when a bundle lacks that key.
 	 */
 	private int type = 21 ;
 	/**
 	 * Factor handed to the title bar and the web layout, taken from the screen side that limits
 	 * the panel: h/480 or w/800 in landscape, w/480 or h/800 in portrait.
 	 */
 	private float scale = 1.0f ;
 	/**
 	 * Factor for the title bar height and the close button sizes: h/480 in landscape, w/480 in
 	 * portrait.
 	 */
 	private float scale_out = 1.0f ;
 	/**
 	 * Made on the main thread in onCreate, so the download threads post their UI updates through
 	 * it.
 	 */
 	Handler handle ;
	float wv_w , wv_h ;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Input stays blocked from creation until the slide-in animation ends.
		IS_ANIMATION = true ;
		Bundle bundle = getIntent().getExtras() ;
		boolean isFull = true ;
		if(null != bundle) {
			showType = bundle.getInt("showType") ;
			isFull = bundle.getBoolean("isFull") ;
			type = bundle.getInt("type") ;
		} 
		handle = new Handler() ;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (isFull) {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		DisplayMetrics dm = new DisplayMetrics() ;
		getWindowManager().getDefaultDisplay().getMetrics(dm) ;
		
		// Allocated before the downloads start, since their threads write into slots 0 and 1.
		bitmap = new Bitmap[2] ;
		w = dm.widthPixels ;
		h = dm.heightPixels ;
		// Landscape fits a 722 by 391 panel to the height and falls back to the width when too
		// wide; e.g. 800x480 gives scale_out 1, a 722x391 panel, a 39 px side margin and a
		// (480-391-61)/2 = 14 px top gap.
		if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			
			scale_out = h/480f ;
			h_topback = (int)(61 * scale_out) ;
			h_wvtobottom =(int)( 20f * scale_out );
			
			wv_h = 391 * scale_out ;
			wv_w = 722 * wv_h / 391f ;
			
			scale = h / 480f ;
			if(wv_w > w) {
				wv_w =  722 * w / 800f ;
				wv_h = 391 * wv_w / 722f ;
				// h_toptowv still holds its unscaled 16 here; it is recomputed just below.
				h_wvtobottom = (int) ( h - h_topback - h_toptowv - wv_h) ;

				scale = w / 800f ;
			}
			 
			
			w_wvtoright = (int) (( w - wv_w)/2f) ;
			// Centers the panel vertically in the space under the title bar.
			h_toptowv = (int) (( h - wv_h - h_topback ) /2f) ;
			closeW = (int) ( 58f * scale_out) ;
			closeImage = (int) (25f * scale_out) ;
		} else {
		
			// Portrait fits a 458 by 458*655/448 panel to the width; e.g. 480x800 gives 458x669.6,
			// which fits with 58+16 px above it, leaving an 11 px side margin and a 56 px strip
			// for the bottom image.
			scale_out = w/ 480f ;
			h_topback = (int) (58f * scale_out) ;
			h_toptowv = (int) (16f *  scale_out) ;
			 
			wv_w = (w_shadow * 2 + 448) * w/ 480f ;
			wv_h = wv_w * 655f/448f ;
			
			scale = w / 480f ;
			// When panel, title bar and gap overflow the height, the panel is refitted to it at
			// 665 units per 800 px, keeping the 448:655 ratio.
			if( wv_h + h_topback + h_toptowv > h ) {
				wv_h =  (w_shadow * 2 + 655) * h / 800f ;
				wv_w = wv_h * 448f / 655f ;
				scale = h / 800f ;
			}
			 
			h_topback = (int) (58f * scale_out) ;
			h_toptowv = (int) (16f *  scale_out) ;
			w_wvtoright = (int) ((w - wv_w)/2f) ;
			h_wvtobottom = (int) (h - h_topback - wv_h - h_toptowv) ;
			
			closeW = (int) (58f * scale_out) ;
			closeImage = (int) (25f * scale_out) ;
		}
 
		
		// Created before the downloads start, because their posted callbacks set its image.
		if(null == closeIcon) {
			closeIcon = new ImageView(this) ;
		}
		
		
 
		// Both downloads finish on the main thread after onCreate returns, so closeIcon and
		// bottomImage exist by the time their images are set.
		downloadClose(CPConfig.PANEL_CLOSE_IMAGE_URL, 0) ;
		downloadClose(CPConfig.PANEL_TOST_IMAGE_URL, 1);
		init(this);
		
	}
	
	Bitmap [] bitmap = null ;
 	/**
 	 * Builds the tree: title bar on top, content below holding the web layout and bottom image,
 	 * and the close button added last so it sits over the title bar's right end; then starts the
 	 * 500 ms slide-in.
 	 */
 	private void init(final Context context) {
		root = new RelativeLayout(context);
		root.setBackgroundColor(0xff061130); 
		TranslateAnimation translate; 
		if(showType == 0) {
		 translate = new TranslateAnimation(0, 0, -h, 0);
		}else {
		 translate = new TranslateAnimation(0, 0, h, 0);	
		}
		translate.setDuration(500);
		translate.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			    IS_ANIMATION = true ;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                IS_ANIMATION = false ;
 			} 
		});
  
	 	titleBar = new PanelTitleBar(this,scale) ;
 		titleBar.setId(ID_TOP_TV);
		RelativeLayout.LayoutParams titleBarLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, h_topback );
		titleBarLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.addView(titleBar, titleBarLp) ;
 		
 		
		content = new RelativeLayout(context) ;
		content.setBackgroundColor(0xff061130);
		// Slot 7 of the shared panel bitmaps becomes the content background, replacing the color
		// set just above.
		content.setBackgroundDrawable( new BitmapDrawable(DownloadPanelImage.getInstance().getBitmap()[7]));
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) ;
		contentLp.addRule(RelativeLayout.BELOW, ID_TOP_TV) ;
		root.addView(content, contentLp) ;
		
		
		// close button
		if(null == closeIcon) {
			closeIcon = new ImageView(this) ;
		} 
		// bitmap[0] may still be null here; the callback posted by the download sets the image
		// again.
		if(null != bitmap) {
		closeIcon.setImageBitmap(bitmap[0]) ;
		}
		RelativeLayout closeButton = new RelativeLayout(this) ;
		RelativeLayout.LayoutParams closeIconLp = new RelativeLayout.LayoutParams(closeImage,closeImage) ;
		closeIconLp.addRule(RelativeLayout.CENTER_IN_PARENT) ;
		closeButton.addView(closeIcon,closeIconLp) ;
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		}) ;
		
		RelativeLayout.LayoutParams closeButtonLp = new LayoutParams( closeW, closeW) ;
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP) ;
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT) ; 
		root.addView(closeButton,closeButtonLp) ;
		
		
 		// webview
		panel = new WebViewLayout(context, type, DownloadPanelImage.getInstance().getArray(), DownloadPanelImage.getInstance().getBitmap(), scale) ;

		// adjustParams places the web layout at the computed size and margins inside content.
		content.addView(panel, adjustParams());
		
		RelativeLayout.LayoutParams iv_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		iv_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		
		bottomImage = new ImageView(this) ;
		bottomImage.setImageBitmap(bitmap[1]) ;
		// Same width and left margin as the web layout, filling the h_wvtobottom strip at the
		// bottom of content.
		RelativeLayout.LayoutParams bottomImageLp = new RelativeLayout.LayoutParams((int)wv_w, h_wvtobottom );
 		bottomImageLp.leftMargin = w_wvtoright ;
		bottomImageLp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM) ;
		bottomImage.setLayoutParams(bottomImageLp);
		if(type == 20) {
		bottomImage.setVisibility(View.GONE);
		}
		content.addView(bottomImage,bottomImageLp) ;
		
		RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) ;
		setContentView(root,rootLp);
		// Its listener clears IS_ANIMATION when the slide-in ends.
		root.startAnimation(translate) ;
	}
 	  
 	/**
 	 * Creates a WebView when given null, otherwise reconfigures the given one, then attaches
 	 * CPWebViewClient and sets its id, background and scroll bars.
 	 */
 	public WebView getWebView(WebView wv) {
  	if(wv == null) {
		Utils.e(null, "webview is null  and new  it") ;
		wv = new WebView(this) ;
	} else {
		Utils.e(null, "webview is NOT    null setting ") ;
	}
	WebViewClient wvc = new CPWebViewClient() ;
	wv.setWebViewClient(wvc) ;
	wv.setId(ID_WV);
	wv.setBackgroundColor(0xffeaeaea);
	wv.setHorizontalScrollBarEnabled(false);
	wv.setVerticalScrollBarEnabled(false) ;
  	return wv ;
	}
  
    /**
     * Turns on JavaScript and fits the page to the view width through wide-viewport and overview
     * mode, with zoom off.
     */
    private void setWebLayout(WebView wv) {
		WebSettings ws = wv.getSettings() ;
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(false);
		ws.setSupportZoom(false);
 	}


	    /**
	     * Logs page progress, shows a connection dialog on load errors and sends every link tap
	     * out to other apps.
	     */
	    private class CPWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Utils.w("web view loading  paget start  !!!!!!");
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Utils.w("web view loading  FINISHED !!!!!!");
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Posting shows the dialog after the callback returns; confirming it tears down the
			// views and finishes the activity.
			Handler handle = new Handler() ;
			handle.post(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(NewPanelActivity.this).setTitle("error").setMessage("ConnectionError").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel() ;
							content.removeAllViews();
	 						root.removeAllViews();			
	 						finish() ;

						}
					}).show() ;
				}
			});
			
			
 		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
 			Intent intent = new Intent() ;
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Utils.e(e, "no app opens " + url);
			}
 			return true ;
		}
	}
	    
	/**
	 * On a worker thread, fetches the image for key into the cache only when it is absent, decodes
	 * the cached bytes into bitmap[type], and posts setting it on the close icon for type 0 or on
	 * the bottom image otherwise. The parameter type hides the field of the same name.
	 */
	public void downloadClose(final String key, final int type) {
		final Cache cache = Cache.getInstance() ;
		new Thread() {
			@Override
			public void run() {
				if(!cache.exists(key)) {
					Utils.d("close bitmap is not exist,send a request") ;
					URL url = WebUtils.createURL(CPConfig.HOST + key);
					URLRequest request = new URLRequest(url);
					request.setDelegate(new URLRequest.Delegate() {
						public void Finished(URLConnection conn) {
							try (InputStream in = Utils.getInputStream(conn)) {
							byte [] bb = Utils.readFromInput(in) ;
							Utils.writeBytesToFile(cache.getCacheFile(key), bb) ;
						} catch(Exception e) {
							Utils.e(e,"write image to file failed!") ;
						}
						}
						
						public void Failed(URLConnection conn,int statusCode) {
							Utils.w("image url connection failed statuscode = "+statusCode);
						}						
					});
					request.run() ; 
				}  else {
					Utils.d("close bitmap is exist") ;
				}		
				// Read from the cache whether or not this run downloaded; when no bytes come back,
				// the view's image is set to null.
				final byte [] data = cache.loadBytesWithKey(key) ;
				bitmap[type] = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length) ;
  				handle.post(new Runnable() {
					
					@Override
					public void run() {
						if(type == 0) {
						closeIcon.setImageBitmap(bitmap[type]);
						} else {
						bottomImage.setImageBitmap(bitmap[type]) ;
						}
					}
				});
			}
		}.start() ;
	}   
	    
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
 			
 		} else if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
 		}else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_SQUARE) {
		
 		}
	}
	
 	/**
 	 * Size wv_w by wv_h, offset by the side margin and by the gap under the title bar.
 	 */
 	private RelativeLayout.LayoutParams adjustParams () {
  		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( (int)wv_w, (int)wv_h) ;
  		lp.leftMargin = w_wvtoright ; 
 		lp.topMargin = h_toptowv ;
		return lp ;
 	}
 	
	/**
	 * Scales the stored w and h in place and returns centered params of that size; portrait
	 * 480x800 becomes 440x570. Because the fields are overwritten, later uses such as the exit
	 * slide see the reduced values.
	 */
	private RelativeLayout.LayoutParams adjustScreen() {
 		Utils.w("w = "+w +"h = "+h) ;
		if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
 			h = h * 320/480f ;
			w = w * 770/800f ;
		} else {
			h = h * 570/800f ;
			w = w * 440/480f ;
		}
		Utils.w("w  " +(int)w +" h   " + (int)h) ;
 		RelativeLayout.LayoutParams	 lp = new RelativeLayout.LayoutParams((int)w, (int)h ) ;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT) ;
		return lp ;
		
	}
	
	
	
	
public void loadUrl(final WebView view,final String url) {
	Utils.w("url = " +url + "view url " +view.getUrl()) ;
	 
	// Skips the load when the view already shows this exact URL.
	if(url.equals(view.getUrl())) {
		Utils.i("url is sanme return") ;
		return ;
	} else {
		long  start = System.currentTimeMillis() ;
		Utils.w("loadURL start load " +start) ;
		// Posting defers loadUrl to the view's message queue, so this method returns before the
		// load begins.
		view.post(new Runnable() {
			@Override
			public void run() {
 				view.loadUrl(url) ;
			}
			
		}) ;
	 	// This time covers only posting the load, not the page load.
	 	long end = System.currentTimeMillis()- start ;
		Utils.w("end  load webview  " +end) ;
		
	}
}


	/**
	 * Slides root off screen toward the side it came from, 8 px past the screen height, and
	 * finishes the activity once the animation ends.
	 */
	private void exit() {
TranslateAnimation translate; 
		//animation close 
		if(showType == 0 ) {
		 translate = new TranslateAnimation(0, 0, 0, -h-8);
		}else {
		 translate = new TranslateAnimation(0, 0, 0, h+8)	;
		}
		translate.setDuration(500);
		translate.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				IS_ANIMATION = true ;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				content.removeAllViews();
				root.removeAllViews();			
				finish() ;
				IS_ANIMATION = false ;	
			} 
		});
		root.startAnimation(translate) ;
	}
	
	
	
	
	
	/**
	 * Set by onCreate and by both slide animations; while true, touches reaching the activity and
	 * all keys are consumed.
	 */
	private boolean IS_ANIMATION = false ;
	 
 	
	/**
	 * Only touches that no child view consumed arrive here, so this check does not hold back
	 * clicks on the close button.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(IS_ANIMATION) {
		return true ; 
		}
		return super.onTouchEvent(event) ;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keys are swallowed while the panel slides in or out
		if(IS_ANIMATION){
			return true ; 
		}
		// Back runs the same slide-out as the close button instead of finishing at once; other
		// keys keep their default handling.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
	   		exit();
	   		return true ;
   		}  else {
   		return super.onKeyDown(keyCode, event) ;
   		}
 	}
 	
}
