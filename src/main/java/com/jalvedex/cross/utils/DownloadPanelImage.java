/*
 * Singleton that fills an eight-slot bitmap array from cached or downloaded images. Construction
 * starts two button downloads into slots 5 and 6. set() stores the panel entries, fetches a
 * background image into slot 7 and starts one thread per entry, each filling the slot equal to its
 * index. Every worker checks the Cache by key, downloads into the cache file only when it is
 * missing, then decodes from the cache. Only entry workers notify the PanelDownloadDelegate.
 */
package com.jalvedex.cross.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.cross.cache.Cache;
import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.internal.PanelDownloadDelegate;
import com.jalvedex.cross.url.URLRequest;

import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadPanelImage {

	private JSONObject array[] = null;
	private Bitmap bitmap[];
	private Cache cache = null;
	/**
	 * Value 21 selects the PANEL_P background in set(); any other value selects PANEL_L.
	 */
	private int type = 21;
	private static DownloadPanelImage instance = null;
	private PanelDownloadDelegate del = null;

	private DownloadPanelImage() {
		cache = Cache.getInstance();
		bitmap = new Bitmap[8];
		downloadButton(CPConfig.PANEL_BUTTON_L_URL, 5);
		downloadButton(CPConfig.PANEL_BUTTON_S_URL, 6);
	}

	public void setDel(PanelDownloadDelegate del) {
		this.del = del;
		// images that arrived before this delegate was set are passed on now
		for (int i = 0; i < bitmap.length - 3; i++) {
			if (bitmap[i] != null) {
				del.notifyChange(i);
			}
		}
	}

	public void cancelDel() {
		this.del = null;
	}

	public static DownloadPanelImage getInstance() {
		// Created on first call, and creating it starts the two button downloads.
		if (instance == null) {
			instance = new DownloadPanelImage();
		}
		return instance;
	}

	public void set(JSONObject[] array, int type) {
		this.array = array;
		this.type = type;
		String backImage = null;
		if (this.type == 21) {
			backImage = CPConfig.PANEL_P_BACK_IMAGE_URL;
		} else {
			backImage = CPConfig.PANEL_L_BACK_IMAGE_URL;
		}
		downloadButton(backImage, 7);
		for (int i = 0; i < array.length; i++) {
			downloadImage(i);
		}
	}

	public JSONObject[] getArray() {
		return this.array;
	}

	private void downloadImage(int index) {
		new Thread() {

			@Override
			public void run() {
				// The key is taken before the token is appended, so the cache lookup uses the bare
				// entry URL whatever the current token is.
				String imageUrl = Utils.jsonString(array[index], "url",null);
				final String key = imageUrl;
				imageUrl += WebUtils.getToken();

				try {
					if (!cache.exists(key)) {
						Utils.d("Panel Image file in cache is not exist,start a request key = "
								+ key);
						URLRequest request = new URLRequest(WebUtils.createURL(imageUrl));
						request.setDelegate(new URLRequest.Delegate() {

							@Override
							public void Finished(URLConnection connection) {
								try (InputStream in = Utils
											.getInputStream(connection)) {
									byte[] bytes = Utils.readFromInput(in);
									Utils.writeBytesToFile(	cache.getCacheFile(key), bytes);

								} catch (Exception e) {
									Utils.e(e,"Panel Imagefailed to get image from connection url = "
											+ connection.getURL());
								}
							}

							@Override
							public void Failed(URLConnection connection,
									int statusCode) {
								Utils.w("Panel image url connection failed statuscode = "
										+ statusCode);
							}
						});
						// Runs on this worker thread, so any download has been written to the
						// cache before it is read below.
						request.run();
					} else {
						Utils.d("Pane image file in cache is  exist key = " + key);
					}
				} catch (Exception e) {
					Utils.e(e,e.toString());
				}
				// The cache is read whether the file was already there, just written, or never
				// written; when data is null the slot is set to null.
				byte[] data = cache.loadBytesWithKey(key);
				setBitmap(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length),index);
				// del is read once into a local, so a cancelDel() on another thread between the
				// check and the call cannot cause a null dereference.
				PanelDownloadDelegate d = del;
				if (d != null) {
					d.notifyChange(index);
					// stop notifying once the first five slots are filled
					int j = 0;
					for (; j < bitmap.length - 3; j++) {
						if (bitmap[j] == null) {
							break;
						}
					}
					// j counts the leading filled slots. For example, slots 0–2 filled and slot 3
					// null gives j = 3, so notifications continue; only all five filled gives j =
					// 5.
					if (j >= 5) {
						del = null;
					}
				}

			}

		}.start();
	}

	public void downloadButton(String key, int index) {
		new Thread() {

			@Override
			public void run() {
				if (!cache.exists(key)) {
					Utils.d("Panel button bitmap is not exist,send a request" + key);
					// Button keys are paths appended to CPConfig.HOST, and no token is added,
					// unlike entry images.
					URLRequest r = new URLRequest(WebUtils.createURL(CPConfig.HOST+key));
					r.setDelegate(new URLRequest.Delegate() {

						@Override
						public void Finished(URLConnection connection) {
							try {
								InputStream in = Utils.getInputStream(connection);
								byte[] bytes = Utils.readFromInput(in);
								in.close();
								Utils.writeBytesToFile(
										cache.getCacheFile(key), bytes);
							} catch (Exception e) {
								Utils.e(e,"write image to file failed!");
							}
						}

						@Override
						public void Failed(URLConnection connection,
								int statusCode) {
							Utils.w("image url connection failed statuscode = "
									+ statusCode);
						}
					});
					r.run();
				}else {
					Utils.d("panel bitmap is exist key = "+key);
				}
				byte[] data = cache.loadBytesWithKey(key);
				setBitmap(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length),index);
			}

		}.start();
	}

	public Bitmap[] getBitmap() {
		return this.bitmap;
	}

	private void setBitmap(Bitmap b, int index) {
		if (b == null) {
			Utils.w("set Bitmap,bitmap is null");
		}
		// A null bitmap is still stored, which clears whatever the slot held before.
		this.bitmap[index] = b;
	}

}
