/*
 * Loads a bitmap for a url on a shared pool of two worker threads and applies it through a posted
 * task only if the view's url still matches, so a view reused for another url does not show a
 * stale image. refreshWithCard sets a placeholder and a gray-scale filter from a ChatCard and then
 * starts the same load.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.core.ChatCard;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ReflectUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads its picture from a url (http, content or file) on a worker thread and
 * shows it on the main thread, unless another url was set meanwhile.
 */
public class LazyImageView extends ImageView {
	/**
	 * Shared by all instances; at most two images load at once and the rest queue.
	 */
	private static final ExecutorService loader = Executors.newFixedThreadPool(2);
	/**
	 * volatile so a write by setImageUrl is seen by the equality check in the posted task.
	 */
	private volatile String imageUrl;

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * An empty url only forgets the previous one; the current picture stays.
	 */
	public void setImageUrl(final String url) {
		imageUrl = url;
		if (ReflectUtil.isEmpty(url))
			return;
		final Context context = getContext().getApplicationContext();
		loader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// Only http: and https: prefixes go over the network; every other url, such as
					// content: or file:, goes through the ContentResolver.
					InputStream in = url.startsWith("http:") || url.startsWith("https:")
							? new URL(url).openStream()
							: context.getContentResolver().openInputStream(Uri.parse(url));
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Logger.w(e, "Failed to load image %s", url);
				}
				final Bitmap loaded = bitmap;
				// A failed or undecodable load posts nothing, so the previous picture stays.
				if (loaded != null) {
					PapayaUtils.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(imageUrl))
								setImageBitmap(loaded);
						}
					});
				}
			}
		});
	}

	/**
	 * Shows a chat card's picture: its default drawable at once, then its image url; gray while
	 * the card is gray-scaled (offline).
	 */
	public void refreshWithCard(ChatCard card) {
		setImageDrawable(card.getDefaultDrawable());
		if (card.isGrayScaled()) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			setColorFilter(new ColorMatrixColorFilter(matrix));
		} else {
			clearColorFilter();
		}
		setImageUrl(card.getImageUrl());
	}
}
