/*
 * Shows a rotating image banner whose list and images come over the network. Each constructor
 * registers the view with GetURLUtils, sets up the shared cache and calls startRequest. banner
 * then fetches the JSON list for the view's type on a worker thread and hands it to setArray.
 * start shows one image at once and then schedules a timer that calls refreshView every five
 * seconds while auto refresh is on. refreshView caches and decodes the image, and generateView
 * posts it as the background with a click listener; attaching to a window starts this cycle and
 * detaching cancels the timer.
 */
package com.jalvedex.cross.promotion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.jalvedex.cross.cache.Cache;
import com.jalvedex.cross.internal.BannerDelegate;
import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.url.URLRequest;
import com.jalvedex.cross.utils.GetURLUtils;
import com.jalvedex.cross.utils.Utils;
import com.jalvedex.cross.utils.WebUtils;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdView extends View {
	/**
	 * Static, so every banner shares one cache; init sets it only on the first construction.
	 */
	public static Cache cache;
	private Timer timer;
	private float roundX = 5;
	private JSONObject[] array;
	private JSONObject currentJson;
	/**
	 * Starts at -1 so that the first getIndex call returns entry 0.
	 */
	private int index = -1;
	/**
	 * Created in init on the constructing thread; generateView posts all view changes through it.
	 */
	private Handler handler;
	Bitmap bitmap = null;
	private boolean isRun = true;
	private int type = 12;
	/**
	 * Lets only one list request run at a time; both request callbacks clear it.
	 */
	private boolean isRequest = false;
	/**
	 * Notified once, after the first image is set as the background, and then cleared.
	 */
	private BannerDelegate del=null;

	public BannerAdView(Context context,int type,boolean isAutoFresh) {
		super(context);
		GetURLUtils.addBanner(this);
		this.isRun=isAutoFresh;
		this.type=type;
		init();
		startRequest();
	}

	public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		GetURLUtils.addBanner(this);
		init();
    	startRequest();
    }

    /**
     * The XML constructors keep the default type 12 with auto refresh on.
     */
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GetURLUtils.addBanner(this);
    	init();
    	startRequest();
    }
    
    
    private void init(){
    	handler=new Handler();
    	if(cache==null)cache=Cache.getInstance();
    }
    
    
    public void startRequest(){
		if(!Utils.isEmpty(CPConfig.BANNER_URL)){
			banner(type);

		}else{			
				// When no banner URL is known yet, it is looked up on the calling thread, and
				// banner runs only if that lookup filled it in.
				GetURLUtils.getURL(CPConfig.APP_ID, CPConfig.SECRET_KEY);
			if(!Utils.isEmpty(CPConfig.BANNER_URL)){
				banner(type);
			}
		}    
    }
    
    
    /**
     * Clears the old list and timer before requesting the list for the new type.
     */
    public void start(int type){
    	this.type=type;	
    	array=null;
    	stop();
    	startRequest();
    }
  
    
    /**set round corner  default roundX is 5*/
    public void setRoundX(float roundX){
    	this.roundX=roundX;
    }
    
    
   public void setArray(JSONObject[] array) {
		this.array = array;
		// Off screen, onAttachedToWindow starts the refresh instead.
		if (isAttachedToWindow())
			start();
	}

   /**return json array ,download images json data*/
	   public JSONObject[] getArray() {
			return array;
		}

	/**
	 * Only a non-empty list is used. The timer is replaced under the same lock as stop, so
	 * repeated starts leave only one timer: the first image loads at once and the next every 5000
	 * ms after a 5000 ms delay.
	 */
	private void start() {
		if (array != null && array.length > 0) 
			new Thread(new Runnable() {
				@Override
				public void run() {
					refreshView();
					synchronized (BannerAdView.this) {
						stop();
						timer = new Timer();
						timer.schedule(new RunTimer(), 5000, 5000);
					}
				}
			}).start();
	}
	

	/**set autofresh */
	public void setAutoFresh(boolean isrun){
		this.isRun=isrun;
	}
	
	private int getIndex(int index){
		// Wraps around the list: with 3 entries, index 2 gives 0 and -1 gives 0.
		return (index+1)%array.length;
	}
	
	
	/**refresh view immediately, loading the next image*/
	public void refreshView() {
		new Thread() {
			public void run() {
				try {
					Utils.d("refresh view index = "+index+"getindex = "+getIndex(index));
					// The cache key is the bare url, and the token is added only to the request,
					// so cached files are found whatever the token.
					String cacheKey = Utils.jsonString(array[getIndex(index)], "url", null);
					final String imageUrl = cacheKey + WebUtils.getToken();
					if (!cache.exists(cacheKey)) {
						Utils.d("file in cache is not exist,start a request key = "+cacheKey);
						URLRequest request=new URLRequest(WebUtils.createURL(imageUrl));
						request.setDelegate(new URLRequest.Delegate() {	
							@Override
							public void Finished(URLConnection conn) {
								try (InputStream is = Utils.getInputStream(conn)) {
									final byte[] data = Utils.readFromInput(is);
									Utils.writeBytesToFile(
											cache.getCacheFile(cacheKey), data);
								} catch (Exception e1) {
									Utils.e(e1, "failed to get image from connection");
								}	
							}
							@Override
							public void Failed(URLConnection conn, int statusCode) {
								Utils.w("image url connection failed statuscode = "+statusCode);
								
							}
						});
						request.run();
					}else{
						
						Utils.d("file in cache is  exist key = "+cacheKey);
					}
					
					// Any exception from the download, this read or decoding is caught below and
					// logged, leaving the current banner shown.
					byte[] data = cache.loadBytesWithKey(cacheKey);
					// decodeByteArray returns null for bytes it can't decode, which generateView
					// handles.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					generateView(roundX);
					
				} catch (Exception e) {
					Utils.e(e, e.toString());
				}
			}
		}.start();
	}
    
	
	public void generateView(float roundX) {
		if (bitmap != null) {
			// Rounds the corners on the worker thread before posting, so the UI thread only sets
			// the drawable.
			bitmap=Utils.getRoundedCornerBitmap(bitmap, roundX);
			handler.post(new Runnable() {
				@Override
				public void run() {
					setBackgroundDrawable(new BitmapDrawable(bitmap));
					if(del!=null){
						del.notifyChange();
						del=null;
					}
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(Utils.jsonString(currentJson, "click_url", "")+WebUtils.getToken()));

							// With auto refresh off, each click also loads the next image.
							if(!isRun){
								Utils.d("isRun = false,touch banner ad view ");
								refreshView();
							}
							getContext().startActivity(intent);
						}
					});
				}
			});
			// Advances right after posting, so currentJson is the entry whose image was just shown
			// and whose click_url the listener opens.
			index = getIndex(index);
			currentJson = array[index];	
		} else {
			Utils.w("Bitmap is null!!!");
			bitmap=null;
		}
	}
	
	/**
	 * Synchronized with the timer swap in start.
	 */
	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	
	private class RunTimer extends TimerTask {
		@Override
		public void run() {
			Utils.d("running is index = "+index);
			// When auto refresh is off the timer keeps running but each tick does nothing.
			if (isRun) {
				refreshView();
			}
				
		}
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		Utils.d("Banner Ad View onDetachedFromWindow stop runner");
		// onAttachedToWindow restarts the timer if a list is already loaded.
		stop();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Utils.d("Banner Ad View onAttachedToWindow start  runner");
		start();
	}
    
    
    private  void banner(final int type) {
		if(!isRequest){
			isRequest=true;
			new Thread() {
			public void run() {
				String url = CPConfig.BANNER_URL;
				// Puts the type in place of "{1}", e.g. type 12 makes "{1}" read "12", then adds
				// the token.
				url = url.replace("{1}", ((Integer) type).toString())+WebUtils.getToken();
				
				
				URLRequest req=new URLRequest(WebUtils.createURL(url));
				req.setDelegate(new URLRequest.Delegate() {
					@Override
					public void Finished(URLConnection conn) {
						String content = WebUtils.connToString(conn);
						JSONObject json=Utils.parseJsonObject(content);
						int ret = Utils.jsonInt(json, "ret", -1);
						JSONArray array = Utils.parseJsonArray(Utils.jsonString(json, "data", null));
						// Only ret 0 replaces the list; an entry that fails to parse is logged and
						// left null.
						if (ret == 0) {
							JSONObject[] arr=new JSONObject[array.length()];
							for (int i = 0; i < array.length(); i++) {
							 try {
								arr[i]=array.getJSONObject(i);
							} catch (JSONException e) {
								Utils.e(e, "Failed to get a jsonobject from JsonArray");
							}
							}
							setArray(arr);
						}
						// Cleared whatever ret is, so a later startRequest can ask again.
						isRequest=false;
						
					}
					@Override
					public void Failed(URLConnection conn, int statusCode) {
						Utils.w("banner url connection failed statuscode = "+statusCode);
						isRequest=false;
					}
				});
				req.run();		
				
			}
			}.start();
		}
	}
    
	public void setDel(BannerDelegate del){
		this.del=del;
	}
	
	public void cancleDel(){
		this.del=null;
	}
	
}
