package com.jalvedex.cross.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.utils.DownloadPanelImage;
import com.jalvedex.cross.utils.GetURLUtils;
import com.jalvedex.cross.utils.SysUtils;
import com.jalvedex.cross.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class CrossPromotion {
	
	public static Context ctx;
	private Timer timer=null;
	private int adType=0;
	private int panelType=21;
	
	/**
	 * Construct a CrossPromotion with context, appID, secretKey, adType, panelType
	 * @param ctx Activity context
	 * @param appID your app ID
	 * @param secretKey secret key 
	 * @param adType full screen ad type; the panel type is only taken for 0 or 2
	 * @param panelType panel type
	 * 
	 * */
	public CrossPromotion(Context ctx,final String appID, final String secretKey,int adType,int panelType) {
		// This is static, so the most recently constructed instance sets the context for all of
		// them.
		CrossPromotion.ctx = ctx;
		NewPanelActivity.ISDATA=true;
		GetURLUtils.adType = adType;
		GetURLUtils.panelType=panelType;
		this.adType=adType;
		// For other ad types the panel type stays at 21, though GetURLUtils still receives the
		// value passed in.
		if(adType==0||adType==2){
			this.panelType=panelType;
		}
		
		Utils.i("Papaya CrossPromotion SDK init version 1.0");
		SysUtils.initialize(ctx);
		CPConfig.APP_ID = appID;
		CPConfig.SECRET_KEY = secretKey;
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler = new Handler();
				Thread getURLThread=new Thread(){
					public void run() {
						GetURLUtils.getURL(appID, secretKey);
					}
				};
				getURLThread.start();
			}
		});
	}
	
	private int getAdType(){
		return adType;
	}
	
	private int getPanelType(){
		return panelType;
	}
	
	
	/**full screen showed AD
	 * @param con Activity Context*/
	public void showFullScreenAd(final Activity con) {
		con.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!Utils.isEmpty(CPConfig.BANNER_URL)){
					showFullIntent(con);
				}else{
					// Retries the URL lookup off the UI thread before giving up with a toast.
					new Thread(){
						public void run() {
							GetURLUtils.getURL(CPConfig.APP_ID, CPConfig.SECRET_KEY);
							con.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(!Utils.isEmpty(CPConfig.BANNER_URL)){
										showFullIntent(con);
									}else{
										Utils.showToast(ctx, "Network connection failed.");
									}
								}
							});
						}
					}.start();
				}
			}
		});
	}
	
	/**set the delegate called when the full screen AD is closed */
	public void setFullAdClosedDelegate(CloseDelegate del){
		FullADActivity.setDel(del);
	}
	
	private void showFullIntent(Activity con){
		Intent i = new Intent(con, FullADActivity.class);
		i.putExtra("isFull", Utils.isFullScreen(con));
		con.startActivity(i);
	}
	


	public boolean isConnect() {
		// A connection counts as made once a token has been obtained.
		return !Utils.isEmpty(CPConfig.TOKEN);
	}
	
	

	public void setAutoFresh(boolean isRun){
	}
	
	
	
	/**show panel View
	 * @param con Activity Context
	 * @param showType show type passed to the panel*/
	public void showPanel(final Activity con,final int showType) {
		con.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!Utils.isEmpty(CPConfig.PANEL_URL)){
					panel(con,panelType,showType);
					
				}else{
					
					new Thread(){
						public void run() {
							GetURLUtils.getURL(CPConfig.APP_ID, CPConfig.SECRET_KEY);
							con.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(!Utils.isEmpty(CPConfig.PANEL_URL)){
										panel(con,panelType,showType);

									}else {
										Utils.showToast(con, "Network connection failed.");
									}
								}
							});
						}
					}.start();
				}
			}
		});
	}
	
	private class RunTimer extends TimerTask {
		public void run() {	
				GetURLUtils.downloadPanel(panelType);
		}
	}

	
	private void panel(Activity con,int type,int showType) {

		// The panel opens only after its data has been downloaded.
		if(DownloadPanelImage.getInstance().getArray()==null){
			Utils.showToast(con, "Can't get the panel data");
		}else{
			// Created once, so repeated showPanel calls add no timers. It refreshes panel data
			// every CPConfig.TIME_OUT ms until destroy().
			if(timer==null){
				timer=new Timer();
				timer.schedule(new RunTimer(), CPConfig.TIME_OUT, CPConfig.TIME_OUT);
			}
			Intent offersIntent = new Intent(con, NewPanelActivity.class);
			offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			offersIntent.putExtra("type", type);
			offersIntent.putExtra("showType", showType);
			
			if(Utils.isFullScreen(con))
			offersIntent.putExtra("isFull", true);
			else
			offersIntent.putExtra("isFull", false);			
			con.startActivity(offersIntent);
		}

	}
	
    public void destroy(){
		// Drops the banners registered through GetURLUtils.addBanner and stops the panel refresh
		// timer.
		GetURLUtils.clearBanner();
		if (timer != null) {
				timer.cancel();
				timer = null;
		}
	}
	
    private Handler handler;
    

    /**
	 * added for unity3d, for fullscreen previous ad 
	 * @param obj the unity side gameobject name
	 * @param callback the method name on the unity side
	 * */
	public void setFullAdCloseDelegateForUnity(final String obj, final String callback){
		setFullAdClosedDelegate(new CloseDelegate() {
			
			@Override
			public void closed() {
				// The Unity method receives the text "ad close" as its argument.
				UnityPlayer.UnitySendMessage(obj, callback, "ad close");
			}
		});
	}

    
	/**fullscreen ad closed delegate */
	public interface CloseDelegate{
		public void closed();
	}
	
	
}
