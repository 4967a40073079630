// Stand-in for the Facebook Android SDK's AsyncFacebookRunner.RequestListener used for logout.
package com.jalvedex.core;

public interface LogoutCallback {
  void onComplete(String response, Object state);
}
