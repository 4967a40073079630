package com.jalvedex.web;

import com.jalvedex.core.AppContext;

/**
 * When run, adds the IM account of type imType to the current app session.
 */
final class WebScriptBase$83 implements Runnable {
	private int imType;
	private String account;
	private String accountId;
	
	WebScriptBase$83(int aIMType, String aAccount, String aAccountID) {
		imType = aIMType;
		account = aAccount;
		accountId = aAccountID;
	}
	@Override
	public final void run()
	  {
	    AppContext.getSession().addIMAccount(imType, account, accountId);
	  }
	
}
