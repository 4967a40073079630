package com.jalvedex.web;

import com.jalvedex.core.Statistics;

/**
 * Holds an event's four fields so that Statistics.trackEvent can be called later, when this runs.
 */
final class WebScriptBase$78 implements Runnable {
	private String category;
	private String action;
	private String label;
	private int value;
	
	WebScriptBase$78(String aCategory, String aAction, String aLabel, int aValue) {
		 category = aCategory;
		 action = aAction;
		 label = aLabel;
		 value = aValue;
	}
	@Override
	public final void run()
	  {
	    Statistics.trackEvent(category, action, label, value);
	  }
}
