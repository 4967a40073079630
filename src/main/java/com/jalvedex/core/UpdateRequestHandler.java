package com.jalvedex.core;

import android.content.Context;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Keeps the PageDatabase of server pages: payload -1 marks pages stale, command 107 stores
 * pushed page content.
 */
public final class UpdateRequestHandler {
  private static UpdateRequestHandler instance;
  private PageDatabase pageDatabase;
  private Context context;

  private UpdateRequestHandler() {
  }

  public static synchronized UpdateRequestHandler getInstance() {
    if (instance == null)
      instance = new UpdateRequestHandler();
    return instance;
  }

  /**
   * The page database of the current application context.
   */
  public synchronized PageDatabase getPageDatabase() {
    Context current = AppRuntime.getApplicationContext();
    if (pageDatabase == null || context != current) {
      if (pageDatabase != null)
        pageDatabase.close();
      context = current;
      pageDatabase = new PageDatabase("com.jalvedex.web.pages");
    }
    return pageDatabase;
  }

  /**
   * Payload [-1, [name, type, name, type, ...], version]: each listed page becomes stale (its
   * content kept, but no longer shown as fresh); a version >= 0 becomes the version of content
   * stored from now on.
   */
  public void updatePages(JSONArray payload) {
    PageDatabase db = getPageDatabase();
    JSONArray pages = payload.optJSONArray(1);
    if (pages != null) {
      for (int i = 0; i + 1 < pages.length(); i += 2) {
        String name = pages.optString(i, null);
        if (name != null)
          db.updatePage(name, pages.optInt(i + 1, 0));
      }
    }
    int version = payload.optInt(2, -1);
    if (version >= 0)
      db.setVersion(version);
  }

  /**
   * Command [107, name, content, name, content, ...]: stores the pushed content of each page.
   */
  public void checkUpdateRequest(Vector message) {
    PageDatabase db = getPageDatabase();
    for (int i = 1; i + 1 < message.size(); i += 2) {
      Object name = message.get(i);
      Object content = message.get(i + 1);
      if (content instanceof byte[])
        content = ReflectUtil.utf8String((byte[]) content, null);
      if (name instanceof String && content instanceof String)
        db.savePage((String) name, (String) content);
      else
        Logger.w("bad page update %s", message);
    }
  }
}
