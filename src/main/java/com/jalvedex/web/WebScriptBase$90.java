package com.jalvedex.web;

import com.jalvedex.core.AppContext;

/**
 * When run, starts a login attempt through the shared login manager.
 */
final class WebScriptBase$90
  implements Runnable
{
	@Override
	public final void run()
  {
    AppContext.loginService.tryLogin();
  }
}
