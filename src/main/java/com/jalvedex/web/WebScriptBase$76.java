package com.jalvedex.web;

import com.jalvedex.core.Statistics;

/**
 * When run, records pageName as a page view through Statistics.
 */
final class WebScriptBase$76
  implements Runnable {
	private String pageName;
	
	WebScriptBase$76(String aPageName) {
		pageName = aPageName;
	}

	@Override
	public final void run()
	{
	    Statistics.trackPageView(pageName);
	}
}
