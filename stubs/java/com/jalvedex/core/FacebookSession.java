// Stand-in for the Facebook Android SDK's session (the Facebook object): no Facebook service can
// be reached here, so authorize() signs the user in on this machine with a locally made token.
package com.jalvedex.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class FacebookSession {
  /** Lifetime of a token made by authorize, in seconds. */
  static final long TOKEN_LIFETIME = 3600;
  private static final SecureRandom random = new SecureRandom();

  private final String appId;
  private String accessToken;
  private long accessExpires;

  public FacebookSession(String appId) {
    this.appId = appId;
  }

  public String getAppId() {
    return appId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public long getAccessExpires() {
    return accessExpires;
  }

  public void setAccessToken(String token) {
    accessToken = token;
  }

  public void setAccessExpires(long expires) {
    accessExpires = expires;
  }

  /**
   * A token is valid while it is set and its expiry (0 = none) lies ahead.
   */
  public boolean isSessionValid() {
    return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
  }

  /**
   * Signs in: makes a token for this app and reports it on the main thread, as the real dialog
   * does once the user accepts.
   */
  public void authorize(final Activity activity, String[] permissions, final FacebookAuthListener listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder(appId).append('|');
        for (byte b : bytes)
          token.append(String.format("%02x", b & 0xff));
        accessToken = token.toString();
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
        listener.onComplete(values);
      }
    });
  }

  public interface FacebookAuthListener {
    void onComplete(Bundle values);

    void onFacebookError(FacebookDialogError error);

    void onError(FacebookError error);

    void onCancel();
  }
}
