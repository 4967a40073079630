/*
 * Puts a content view into its own overlay window through WindowManager and removes it again,
 * tracking in showing whether it is attached. show adds the window once and rearms a timed
 * hideTask; hide cancels the timer and removes the window; the click wrapper hides before running
 * the caller's listener. The static builders make the view, point a LazyImageView at the image
 * url, and go through the private show helper.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.Navigator;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ReflectUtil;

/**
 * A message view floating over the game in its own window, placed by gravity and an offset, for a
 * given time. A click hides it and then runs the listener.
 */
public class OverlayMessage {
	private final Context context;
	private final View contentView;
	private final boolean focusable;
	/**
	 * Bound to the main looper so hideTask always runs on the main thread, whichever thread
	 * created this object.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	/**
	 * Guards against adding the view twice or removing it when not attached, both of which
	 * WindowManager rejects with an exception.
	 */
	private boolean showing;

	public OverlayMessage(Context context, View contentView, boolean focusable) {
		this.context = context;
		this.contentView = contentView;
		this.focusable = focusable;
	}

	public void setOnClickListener(final View.OnClickListener listener) {
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				if (listener != null)
					listener.onClick(view);
			}
		});
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Shows the view (main thread) at gravity, yOffset (density-1 pixels) from that edge; it hides
	 * itself after duration ms, or stays until hide() when duration is 0.
	 */
	public void show(int duration, int gravity, int yOffset) {
		if (!showing) {
			// From Android O on only TYPE_APPLICATION_OVERLAY may be used for such windows, older
			// versions use TYPE_PHONE; FLAG_NOT_TOUCH_MODAL lets touches outside the message reach
			// the windows behind it.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					(focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			params.gravity = gravity;
			params.y = PapayaUtils.rp(yOffset);
			windowManager().addView(contentView, params);
			showing = true;
		}
		// A second show while showing only restarts the timer: e.g. show(3000, ...) then
		// show(5000, ...) a second later hides 5 s after the second call, and show(0, ...) cancels
		// the pending hide.
		handler.removeCallbacks(hideTask);
		if (duration > 0)
			handler.postDelayed(hideTask, duration);
	}

	public void hide() {
		// Removing the callback first means an early hide leaves no task to run later.
		handler.removeCallbacks(hideTask);
		if (showing) {
			showing = false;
			windowManager().removeView(contentView);
		}
	}

	private WindowManager windowManager() {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Server payload 6: image and text; a click opens url (a server page) when given.
	 */
	public static void showMessage(final String imageUrl, final String text, final String url,
			final int duration, final int gravity, final int yOffset) {
		PapayaUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Context context = AppRuntime.getApplicationContext();
				OverlayTitleMessageView<LazyImageView> view = new OverlayTitleMessageView<LazyImageView>(context,
						new LazyImageView(context));
				view.getImageView().setImageUrl(imageUrl);
				view.getTextView().setText(text);
				show(new OverlayMessage(context, view, false), url, null, duration, gravity, yOffset);
			}
		});
	}

	/**
	 * Server payload 5: a title bar above the image and text; a click opens url in the category's
	 * tab when given.
	 */
	public static void showSecondTitleMessage(final String title, final String imageUrl, final String text,
			final String url, final int duration, final int gravity, final int yOffset, final String category) {
		PapayaUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Context context = AppRuntime.getApplicationContext();
				OverlaySecondTitleMessageView<LazyImageView> view = new OverlaySecondTitleMessageView<LazyImageView>(
						context, new LazyImageView(context), title);
				view.getImageView().setImageUrl(imageUrl);
				view.getTextView().setText(text);
				show(new OverlayMessage(context, view, false), url, ReflectUtil.isEmpty(category) ? null : category,
						duration, gravity, yOffset);
			}
		});
	}

	private static void show(OverlayMessage overlay, final String url, final String category, int duration,
			int gravity, int yOffset) {
		// With no url the listener is null, and the wrapper from setOnClickListener then only
		// hides the overlay.
		overlay.setOnClickListener(ReflectUtil.isEmpty(url) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Navigator.openPRIALink(null, url, category);
			}
		});
		overlay.show(duration, gravity, yOffset);
	}
}
