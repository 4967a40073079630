// Stand-in for the Facebook Android SDK's AsyncFacebookRunner logout: ends the local session.
package com.jalvedex.core;

import android.content.Context;

public class FacebookLogoutHelper {
  private final FacebookSession session;

  public FacebookLogoutHelper(FacebookSession session) {
    this.session = session;
  }

  /**
   * Drops the token and expiry of the session and reports "true" to the callback.
   */
  public void logout(Context context, LogoutCallback callback) {
    session.setAccessToken(null);
    session.setAccessExpires(0);
    if (callback != null)
      callback.onComplete("true", null);
  }
}
