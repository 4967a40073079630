/*
 * Static helpers around one main-looper Handler. runInHandlerThread runs work inline when already
 * on the main thread and posts it otherwise, while post and postDelayed always queue it. The rest
 * scale sizes by display density, map gravity names, show toasts on the main thread, open external
 * URIs and gate the registration dialog.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Main-thread posting, pixel scaling, toasts and the registration prompt.
 */
public final class PapayaUtils {
  private static Handler handler;

  private PapayaUtils() {
  }

  private static synchronized Handler handler() {
    // Created lazily under the class lock; the looper check rebuilds it whenever the stored
    // handler is not bound to the main looper.
    if (handler == null || handler.getLooper() != Looper.getMainLooper())
      handler = new Handler(Looper.getMainLooper());
    return handler;
  }

  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Runs r now when already on the main thread, else posts it there.
   */
  public static void runInHandlerThread(Runnable r) {
    // On the main thread the work finishes before this call returns; from any other thread it runs
    // later, in queue order.
    if (isMainThread())
      r.run();
    else
      handler().post(r);
  }

  public static void post(Runnable r) {
    handler().post(r);
  }

  public static void postDelayed(Runnable r, long delayMillis) {
    handler().postDelayed(r, delayMillis);
  }

  public static int rp(int px) {
    return rp(AppRuntime.getApplicationContext(), px);
  }

  /**
   * Scales a size given for density 1 to the display density.
   */
  public static int rp(Context context, int px) {
    if (context == null)
      return px;
    // Example: 10 at density 1.5 gives Math.round(15.0) = 15, and 3 at density 1.5 gives 4.5,
    // which rounds to 5.
    return Math.round(px * context.getResources().getDisplayMetrics().density);
  }

  public static Activity contextAsActivity(Context context) {
    return context instanceof Activity ? (Activity) context : null;
  }

  public static int toGravity(String name, int defaultGravity) {
    // Only the exact lowercase names top, bottom and center match; anything else, including null,
    // gives defaultGravity.
    if ("top".equals(name))
      return Gravity.TOP;
    if ("bottom".equals(name))
      return Gravity.BOTTOM;
    if ("center".equals(name))
      return Gravity.CENTER;
    return defaultGravity;
  }

  public static void showToast(final String text, final int duration) {
    runInHandlerThread(new Runnable() {
      public void run() {
        Context context = AppRuntime.getApplicationContext();
        // Skipped without a message when there is no application context yet.
        if (context != null)
          Toast.makeText(context, text, duration).show();
      }
    });
  }

  public static void openExternalUri(Context context, String uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      // A non-Activity context needs the new-task flag, the same rule Navigator.startActivity
      // applies.
      if (!(context instanceof Activity))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception e) {
      // Any failure to start, such as no app handling the URI, is logged instead of thrown.
      Logger.e(e, "Failed to open %s", uri);
    }
  }

  public static void loginWithFacebook(Activity activity) {
    FacebookWrapper.login(activity);
  }

  /**
   * Shows the registration flow only while the user is casual and no register dialog is
   * showing; returns the dialog's code (5 = back pressed), else 0.
   */
  public static int showRegister(Context context, int scene, boolean skippable) {
    AccountDialogManager manager = new AccountDialogManager(context);
    if (manager.isCurrentUserCasual() && !manager.isShown())
      return manager.showRegistrationDialog(scene, skippable);
    return 0;
  }
}
