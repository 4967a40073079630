/*
 * Shows a full-screen ad: a large BannerAdView centred in landscape over a translucent black
 * backdrop, with a dashed white frame around it and a close image at its top-right corner. The
 * layout starts invisible and appears once the banner calls notifyChange through its
 * BannerDelegate. A background thread fetches the close image into the Cache if it is absent,
 * decodes it, and posts it to the close button through the Handler made in onCreate. Closing by
 * button or back key clears the views, calls the static CloseDelegate and finishes.
 */
package com.jalvedex.cross.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.jalvedex.cross.cache.Cache;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.url.URLRequest;
import com.jalvedex.cross.url.URLRequest.Delegate;
import com.jalvedex.cross.utils.Utils;
import com.jalvedex.cross.utils.WebUtils;
import com.jalvedex.cross.view.DashedLineView;

import java.io.InputStream;
import java.net.URLConnection;

public class FullADActivity extends Activity {
	private BannerAdView view = null;
	private ImageView closeButton = null;
	/**
	 * Base size for the close button; 20 is added before Utils.rp converts it for the button's
	 * square layout size.
	 */
	private int w_iv = 26;
	private float w = 480;
	private float h = 800;
	/**
	 * Initial values only; onCreate recomputes the view size from the screen.
	 */
	private float w_view = 750;
	private float h_view = 450;
	private float w_toleft;
	private float h_totop;
	/**
	 * Static, so each onCreate replaces the layout that notifyChange and close act on.
	 */
	private static RelativeLayout layout = null;
	private DashedLineView frame;
	private int stroke = 6;
	private static final int ID_VIEW = 1;

	/**
	 * Static and set through setDel before the activity runs; close clears it after one call, so
	 * it fires at most once.
	 */
	private static CrossPromotion.CloseDelegate del = null;
	private Handler handle;
	Bitmap bitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		handle = new Handler();
		Bundle extras = getIntent().getExtras();
		boolean isFull = true;
		if (extras != null) {
			// Bundle.getBoolean returns false when the key is missing, so extras without "isFull"
			// give a non-fullscreen window; only missing extras default to true.
			isFull = extras.getBoolean("isFull");
		}
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (isFull) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		w = dm.widthPixels;
		h = dm.heightPixels;
		// Swaps so that w is always the longer side, because the metrics can still report portrait
		// at this point.
		if (w < h) {
			float t = w;
			w = h;
			h = t;
		}
		// Scales to 750/854 of the width with a 5:3 ratio. For 1280x720: w_view ≈ 1124.1, h_view ≈
		// 674.5, w_toleft ≈ 77.9, h_totop ≈ 22.8.
		w_view = w * 750 / 854;
		h_view = w_view * 450 / 750;

		w_toleft = (w - w_view) / 2;
		h_totop = (h - h_view) / 2;

		layout = new RelativeLayout(this);
		if (view == null) {
			view = new BannerAdView(this, CPConfig.BANNER_LARGE, true);
		}
		view.setRoundX(20);
		closeButton = new ImageView(this);

		frame = new DashedLineView(this, Color.WHITE, false, stroke, 20);
		// The download runs in the background, so bitmap is usually still null when initLayout
		// runs; the posted runnable sets the image later.
		downloadClose();
		layout.setVisibility(View.INVISIBLE);
		initLayout();
		setContentView(layout);
	}

	private void initLayout() {
		// 0x33 alpha gives black at about 20% opacity.
		layout.setBackgroundColor(0x33000000);
		LayoutParams l = new LayoutParams((int) w_view, (int) h_view);
		l.leftMargin = (int) w_toleft;
		l.topMargin = (int) h_totop;
		// The id lets the close button's ALIGN_TOP and ALIGN_RIGHT rules refer to the banner.
		view.setId(ID_VIEW);
		layout.addView(view, l);
		if (bitmap != null)
			closeButton.setImageBitmap(bitmap);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		closeButton.setScaleType(ScaleType.CENTER);
		LayoutParams lp = new LayoutParams(Utils.rp(this, w_iv + 20),
				Utils.rp(this, w_iv + 20));
		lp.addRule(RelativeLayout.ALIGN_TOP, ID_VIEW);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, ID_VIEW);
		lp.topMargin = 5;
		lp.rightMargin = 5;
		layout.addView(closeButton, lp);

		// The frame is 14 pixels larger in each dimension and shifted by 7, so it reaches 7 pixels
		// past every edge of the banner.
		LayoutParams frameLp = new LayoutParams((int) w_view + 14,
				(int) h_view + 14);
		frameLp.leftMargin = l.leftMargin - 7;
		frameLp.topMargin = l.topMargin - 7;
		layout.addView(frame, frameLp);
		view.setDel(new BannerDelegate() {

			@Override
			public void notifyChange() {
				layout.setVisibility(View.VISIBLE);
			}
		});
	}

	private void close() {
		if (layout != null) {
			layout.removeAllViews();
		}
		view = null;
		if (del != null) {
			del.closed();
			del = null;
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			close();
			break;
		// The back key is consumed and returns true; all other keys go to the default handling.
		default:
			r = super.onKeyDown(keyCode, event);
			break;
		}
		return r;
	}

	public void downloadClose() {
		new Thread() {
			@Override
			public void run() {
				final Cache cache = Cache.getInstance();
				// Checks only whether the cached file exists, using the image path itself as the
				// key.
				if (!cache.exists(CPConfig.FULL_CLOSE_IMAGE_URL)) {
					Utils.d("close bitmap is not exist,send a request");
					URLRequest r = new URLRequest(WebUtils.createURL(CPConfig.HOST+CPConfig.FULL_CLOSE_IMAGE_URL));
					r.setDelegate(new Delegate() {
						@Override
						public void Finished(URLConnection conn) {
							try (InputStream is = Utils.getInputStream(conn)) {
								byte[] data = Utils.readFromInput(is);
								Utils.writeBytesToFile(cache.getCacheFile(CPConfig.FULL_CLOSE_IMAGE_URL),data);
							} catch (Exception e) {
								Utils.e(e, "write image to file failed!");
							}
						}
						@Override
						public void Failed(URLConnection connection, int statusCode) {
							Utils.w("image url connection failed statuscode = "+statusCode);
						}
					});
					// run is called directly on this background thread rather than on a new
					// thread.
					r.run();
				} else {
					Utils.d("close bitmap is exist key = "+CPConfig.FULL_CLOSE_IMAGE_URL);
				}
				// Loads from the cache even if the request failed; missing data leaves bitmap
				// null, and the button gets a null image.
				byte[] data = cache.loadBytesWithKey(CPConfig.FULL_CLOSE_IMAGE_URL);
				bitmap = data == null ? null : BitmapFactory.decodeByteArray(data,0,data.length);
				// The Handler was created in onCreate on the main thread, so the image is set on
				// the UI thread.
				handle.post(new Runnable(){
					public void run(){
						closeButton.setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}
	/**
	 * Must be called before the activity is closed; the delegate is shared by every instance
	 * through the static field.
	 */
	public static void setDel(CrossPromotion.CloseDelegate d) {
		del = d;
	}
}
