/*
 * Process-wide SDK state in static fields, which initialize replaces as one set. Before initialize
 * runs, getApplicationContext and getSession return null and the getString and getDrawable methods
 * cannot work, so callers must initialize first. quit closes the client and logs the session out,
 * but leaves every field set.
 */
package com.jalvedex.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Process-wide runtime: the application context, the socket client, the login service, the
 * request poller, the chat session, badge values and app urls.
 */
public class AppRuntime {
  /**
   * initialize assigns both fields the same client. initialize and quit close it through
   * connection, and send writes through papaya.
   */
  public static PapayaClient papaya;
  public static PapayaClient connection;
  public static LoginService loginService;
  public static RequestPoller requestPoller;
  public static BadgeValues badgeValues = new BadgeValues();
  /**
   * Final and never cleared by initialize, so its entries survive a new initialization.
   */
  public static final HashMap<Integer, String> appUrls = new HashMap<Integer, String>();

  private static Context applicationContext;
  private static Session session;

  protected AppRuntime() {
  }

  /**
   * Starts a new runtime: databases of an earlier one are closed, then the client, login
   * service, poller and session are created, AppConfig is set up and the stored Facebook session
   * restored.
   */
  public static void initialize(Context context) {
    // The old databases are cleared and the old client closed before any field is replaced.
    DatabaseManager.getInstance().clear();
    if (connection != null)
      connection.close();
    // Falls back to the given context when it has no application context.
    applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    papaya = connection = new PapayaClient();
    loginService = new LoginService();
    requestPoller = new RequestPoller();
    badgeValues = new BadgeValues();
    session = new Session();
    // These setups receive applicationContext, so they run after it is set. DatabaseManager is
    // initialized last, after it was cleared at the start.
    AppConfig.setup(applicationContext);
    FacebookWrapper.initialize(applicationContext);
    DatabaseManager.getInstance().initialize(applicationContext);
  }

  public static void quit() {
    if (connection != null)
      connection.close();
    if (session != null)
      session.logout();
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }

  public static Session getSession() {
    return session;
  }

  public static BadgeValues getTabBadgeValues() {
    return badgeValues;
  }

  /**
   * A command sent before initialize is silently dropped.
   */
  public static void send(int cmd, Object... args) {
    if (papaya != null)
      papaya.send(cmd, args);
  }

  public static String getString(int id) {
    return applicationContext.getString(id);
  }

  public static String getString(String name) {
    return getString(ResourceIds.stringID(name));
  }

  public static Drawable getDrawable(String name) {
    return applicationContext.getResources().getDrawable(ResourceIds.drawableID(name));
  }
}
