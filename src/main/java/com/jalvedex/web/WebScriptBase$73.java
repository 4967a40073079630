package com.jalvedex.web;

import com.jalvedex.core.UserSession;

import java.util.concurrent.Callable;

/**
 * Returns 1 when userId is a friend of the current session, otherwise 0.
 */
final class WebScriptBase$73 implements Callable {
	private int userId;

	WebScriptBase$73(int aUserID) {
		 userId = aUserID;
	}
	@Override
	public final Object call()
	  throws Exception
	  {
	    return UserSession.getInstance().isFriend(userId) ? 1 : 0;
	  }
}
