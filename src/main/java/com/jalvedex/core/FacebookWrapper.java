/*
 * Wraps one shared Facebook session behind static calls for login, logout and reading the token
 * and app id. initialize must run first: it builds the session, restores any saved state into it
 * and creates the logout helper on that same session. Until then the getters return null or false
 * and login does nothing. Login outcomes are forwarded to an optional delegate, and any exception
 * inside a call is logged rather than thrown.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

public final class FacebookWrapper {
  private static FacebookSession facebookSession;
  /**
   * Optional receiver of login outcomes; each outcome is dropped while this is null.
   */
  private static FacebookLoginCallback facebookDelegate;
  private static FacebookLogoutHelper facebookLogout;

  private FacebookWrapper() {
  }

  /**
   * Returns null when no session exists or reading the token throws; the failure is only logged.
   */
  public static String getAccessToken() {
    String token = null;
    try {
      if (facebookSession != null)
        token = facebookSession.getAccessToken();
    } catch (Exception e) {
      Logger.e(e, "Failed in getAccessToken");
    }
    return token;
  }

  public static String getAppId() {
    String appId = null;
    try {
      if (facebookSession != null)
        appId = facebookSession.getAppId();
    } catch (Exception e) {
      Logger.e(e, "Failed in getAppId");
    }
    return appId;
  }

  public static void initialize(Context context) {
	  facebookSession = new FacebookSession("YOUR_FACEBOOK_APP_ID");
	 	SessionStore.restore(facebookSession, context);
	 	facebookLogout = new FacebookLogoutHelper(facebookSession);
  }
  
  
  public static boolean isDelegateExist() {
    return facebookDelegate != null;
  }

  public static boolean isSessionValid() {
    boolean valid = false;
    try {
      if (facebookSession != null)
        valid = facebookSession.isSessionValid();
    } catch (Exception e) {
      Logger.e(e, "Failed in isSessionValid");
    }
    return valid;
  }

  /**
   * A session that is already valid reports success at once with the stored token. Otherwise
   * authorization runs with an empty permission list, and its callbacks are routed to the
   * delegate.
   */
  public static void login(final Activity activity) {
    try {
      if (activity != null && facebookSession != null) {
        if (facebookSession.isSessionValid()) {
          Logger.e("Facebook had logined already");
          onFacebookFinished(facebookSession.getAccessToken());
        } else {
          facebookSession.authorize(activity, new String[0], new FacebookSession.FacebookAuthListener() {
            @Override
            public void onCancel() {
              FacebookWrapper.onFacebookCanceled();
            }

            @Override
            public void onComplete(Bundle values) {
              // Saves the session before reporting success, so a later initialize can restore it.
              SessionStore.save(facebookSession, AppContext.getApplicationContext());
              FacebookWrapper.onFacebookFinished(facebookSession.getAccessToken());
            }

            // Both error callbacks show the same short failure toast and log the error text.
            private void showFailure(String message) {
              PapayaUtils.showToast(AppContext.getString("toast_failed_facebook_connect"), Toast.LENGTH_SHORT);
              Logger.w("Failed to connect fb: " + message);
            }

            @Override
            public void onError(FacebookError error) {
              showFailure("" + error);
              FacebookWrapper.onFacebookFailed();
            }

            @Override
            public void onFacebookError(FacebookDialogError error) {
              showFailure("" + error);
              FacebookWrapper.onFacebookFailed();
            }
          });
        }
      }
    } catch (Exception e) {
      Logger.e(e, "Failed in FacebookWrapper.login");
    }
  }

  /**
   * The helper's logout runs only for a valid session, and its response is ignored. The saved
   * session store is cleared in every case, in a separate try, so a failed logout does not stop
   * the clearing.
   */
  public static void logout() {
    try {
      if (facebookSession.isSessionValid()) {
        facebookLogout.logout(AppContext.getApplicationContext(), new LogoutCallback() {
          @Override
          public void onComplete(String response, Object state) {
          }

        });
      }
    } catch (Exception e) {
      Logger.e(e, "Failed in fb logout");
    }
    try {
      SessionStore.clear(AppContext.getApplicationContext());
    } catch (Exception e) {
      Logger.e(e, "Failed to clear sessionstore");
    }
  }

  /**
   * These forwards do not queue anything, so an outcome reported before setFacebookDelegate is
   * lost.
   */
  private static void onFacebookCanceled() {
    if (facebookDelegate != null)
      facebookDelegate.onFacebookCanceled();
  }

  private static void onFacebookFailed() {
    if (facebookDelegate != null)
      facebookDelegate.onFacebookFailed();
  }

  private static void onFacebookFinished(String accessToken) {
    if (facebookDelegate != null)
      facebookDelegate.onFacebookFinished(accessToken);
  }

  public static void setFacebookDelegate(FacebookLoginCallback facebookDelegate) {
    FacebookWrapper.facebookDelegate = facebookDelegate;
  }
}
