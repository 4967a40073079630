package com.jalvedex.web;

import com.jalvedex.service.AppManager;

/**
 * When run, launches the application identified by appId through AppManager.
 */
final class WebScriptBase$86 implements Runnable {
	private String appId;
	
	WebScriptBase$86(String aAppID) {
		appId = aAppID;
	}
	@Override
	public final void run()
	  {
	    AppManager.launchApplication(appId);
	  }
}
