// Stand-in for the Facebook SDK sample's SessionStore: keeps the token in SharedPreferences.
package com.jalvedex.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {
  private static final String KEY = "facebook-session";
  private static final String TOKEN = "access_token";
  private static final String EXPIRES = "expires_in";

  private SessionStore() {
  }

  public static boolean save(FacebookSession session, Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
    editor.putString(TOKEN, session.getAccessToken());
    editor.putLong(EXPIRES, session.getAccessExpires());
    return editor.commit();
  }

  /**
   * Loads the stored token into the session; true when it is still valid.
   */
  public static boolean restore(FacebookSession session, Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    session.setAccessToken(prefs.getString(TOKEN, null));
    session.setAccessExpires(prefs.getLong(EXPIRES, 0));
    return session.isSessionValid();
  }

  public static void clear(Context context) {
    context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
  }
}
