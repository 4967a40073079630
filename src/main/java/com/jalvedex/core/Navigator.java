/*
 * Static UI entry points. The page openers add an optional tab parameter, resolve the path through
 * JsonUtils.createURL and start WebViewController with url and fullscreen extras. startActivity
 * falls back to the application context in a new task. The overlay methods always run on the main
 * thread and keep shown overlays by id in a SparseArray, so removeOverlayDialog can hide the one
 * showOverlayDialog made.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;
import com.jalvedex.web.WebViewController;

/**
 * UI helpers: server pages in WebViewController, info toasts and the connection overlays.
 * Dialogs and LinkOpener are other names of it.
 */
public class Navigator {
  /** Overlay 4 shows while connecting (until removed); overlay 6 tells of a failed connection. */
  private static final SparseArray<OverlayMessage> overlays = new SparseArray<OverlayMessage>();

  protected Navigator() {
  }

  public static void openHome(Context context, int userId) {
    // Example: userId 42 opens static_home?uid=42&tab=home, and createURL then appends the api
    // key.
    openPRIALink(context, "static_home?uid=" + userId, "home");
  }

  public static void openPRIALink(Context context, String page) {
    openPRIALink(context, page, null);
  }

  public static void openPRIALink(Context context, String page, String category) {
    openPRIALinkFromGame(context, page, category, true, null);
  }

  /**
   * Opens a server page (a path relative to the social url, or an absolute url) in
   * WebViewController. The category becomes the page's "tab" parameter.
   */
  public static void openPRIALinkFromGame(Context context, String page, String category, boolean fullScreen, Bundle extras) {
    if (category != null)
      page += (page.indexOf('?') >= 0 ? "&" : "?") + "tab=" + Uri.encode(category);
    // The intent targets the application context whatever context later starts it.
    Intent intent = new Intent(AppRuntime.getApplicationContext(), WebViewController.class);
    intent.putExtra("url", JsonUtils.createURL(page).toString());
    intent.putExtra("fullscreen", fullScreen);
    if (extras != null)
      intent.putExtras(extras);
    startActivity(context, intent);
  }

  public static void startActivity(Intent intent) {
    startActivity(null, intent);
  }

  /**
   * Starts from the given context, or from the application (in a new task) when it is null or no
   * Activity.
   */
  public static void startActivity(Context context, Intent intent) {
    if (context == null)
      context = AppRuntime.getApplicationContext();
    if (!(context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void showInfo(String text) {
    PapayaUtils.showToast(text, Toast.LENGTH_LONG);
  }

  public static void showOverlayDialog(final int id) {
    PapayaUtils.runInHandlerThread(new Runnable() {
      @Override
      public void run() {
        // An overlay with the same id that is still showing is left alone, so repeated calls do
        // not stack views.
        if (overlays.get(id) != null && overlays.get(id).isShowing())
          return;
        // Only ids 4 and 6 have texts; the chosen name is the key looked up through
        // AppRuntime.getString.
        String name = id == 4 ? "connecting" : id == 6 ? "connect_failed" : null;
        if (name == null) {
          Logger.w("unknown overlay dialog %d", id);
          return;
        }
        Context context = AppRuntime.getApplicationContext();
        OverlayTitleMessageView<ImageView> view = new OverlayTitleMessageView<ImageView>(context, new ImageView(context));
        view.getImageView().setImageResource(ResourceIds.drawableID("banner_logo"));
        view.getTextView().setText(AppRuntime.getString(name));
        OverlayMessage overlay = new OverlayMessage(context, view, false);
        overlays.put(id, overlay);
        // Id 4 is shown with 0, so it stays until removeOverlayDialog, and id 6 with 3000, both at
        // the top.
        overlay.show(id == 4 ? 0 : 3000, Gravity.TOP, 20);
      }
    });
  }

  public static void removeOverlayDialog(final int id) {
    PapayaUtils.runInHandlerThread(new Runnable() {
      @Override
      public void run() {
        OverlayMessage overlay = overlays.get(id);
        // Removed from the map before hide, so a later showOverlayDialog for this id builds a
        // fresh overlay.
        overlays.remove(id);
        if (overlay != null)
          overlay.hide();
      }
    });
  }
}
