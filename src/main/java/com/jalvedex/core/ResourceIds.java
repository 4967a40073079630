/*
 * Maps resource names to Android resource ids at runtime, with one cached lookup per resource
 * type, using the package name that setup stores. Most helpers add the ppy_ prefix to the name,
 * catch any failure and return 0. The nested lookup class also carries two unread-count helpers
 * that end by notifying the tab badge listeners.
 */
package com.jalvedex.core;

import android.content.Context;

import java.util.HashMap;

public final class ResourceIds {
  private static final ResourceIdLookup layoutType = new ResourceIdLookup("layout");
  private static final ResourceIdLookup drawableType = new ResourceIdLookup("drawable");
  private static final ResourceIdLookup idType = new ResourceIdLookup("id");
  private static final ResourceIdLookup stringType = new ResourceIdLookup("string");
  private static final ResourceIdLookup styleType = new ResourceIdLookup("style");
  private static final ResourceIdLookup animType = new ResourceIdLookup("anim");
  private static String packageName;

  public static final class ResourceIdLookup {
    /**
     * Caches results by prefixed name, including 0 for names that were not found, so a missing
     * resource is logged once and not looked up again.
     */
    private HashMap<String, Integer> idCache = new HashMap<String, Integer>();
    private String type;

    private ResourceIdLookup() {
    }

    public ResourceIdLookup(String type) {
      this.type = type;
    }

    public final int get(String name) {
      return get(name, true);
    }

    /**
     * Example: stringType.get("lang") looks up "ppy_lang" of type string in the stored package;
     * getIdentifier returns 0 when nothing matches.
     */
    public final int get(String name, boolean addPrefix) {
      if (addPrefix)
        name = "ppy_" + name;
      Integer id = idCache.get(name);
      if (id == null) {
        id = AppRuntime.getApplicationContext().getResources().getIdentifier(name, type, packageName);
        if (id == 0) {
          Logger.e("id of %s for %s is 0", type, name);
        }
        idCache.put(name, id);
      }
      return id.intValue();
    }

    /**
     * Ignores both arguments and only refreshes.
     */
    public static void indicateUnread(ChatCard chatCard, CharSequence text) {
      refreshUnread();
    }

    /**
     * Walks the current chats, then fires a data-state change on the tab badge values so badge
     * observers refresh.
     */
    public static void refreshUnread() {
      ChattingNowList list = AppRuntime.getSession().getChattings();
      for (int i = 0; i < list.size(); i++) {
        ChatCard card = list.get(i);
        if (card.messages != null) {
          @SuppressWarnings("unused")
          int unreadCount = card.messages.getUnread();
        }
      }
        AppRuntime.getTabBadgeValues().fireDataStateChanged();
    }
  }

  public static int layoutID(String name) {
    int result = 0;
    try {
      result = layoutType.get(name);
    } catch (Exception e) {
      Logger.e(e, "Failed to get layout id: " + name);
    }
    return result;
  }

  public static int drawableID(String name) {
    int result = 0;
    try {
      result = drawableType.get(name);
    } catch (Exception e) {
      Logger.e(e, "Failed to get drawable id: " + name);
    }
    return result;
  }

  public static int drawableID(String name, boolean addPrefix) {
    int result = 0;
    try {
      result = drawableType.get(name, addPrefix);
    } catch (Exception e) {
      Logger.e(e, "Failed to get drawable id: " + name);
    }
    return result;
  }

  /**
   * View ids are looked up without the ppy_ prefix, unlike the other helpers.
   */
  public static int id(String name) {
    int result = 0;
    try {
      result = idType.get(name, false);
    } catch (Exception e) {
      Logger.e(e, "Failed to get id: " + name);
    }
    return result;
  }

  public static int stringID(String name) {
    int result = 0;
    try {
      result = stringType.get(name);
    } catch (Exception e) {
      Logger.e(e, "Failed to get string id: " + name);
    }
    return result;
  }

  public static int styleID(String name) {
    int result = 0;
    try {
      result = styleType.get(name);
    } catch (Exception e) {
      Logger.e(e, "Failed to get style id: " + name);
    }
    return result;
  }

  public static int animID(String name) {
    int result = 0;
    try {
      result = animType.get(name);
    } catch (Exception e) {
      Logger.e(e, "Failed to get anim id: " + name);
    }
    return result;
  }

  /**
   * Must run before the first lookup, since getIdentifier is queried with this package name;
   * AppConfig.setup calls it before anything else.
   */
  public static void setup(Context ctx) {
    packageName = ctx.getPackageName();
  }
}
