/*
 * Holds process-wide application settings in static fields and fills them from the Android package
 * manager, the social configuration, a bundled asset and the selected region. setup must run once
 * with a context before the fields are read. It first lets ResourceIds learn the package name,
 * then reads version, label and language, then the asset's source key. Finally it calls changeHost
 * on the single instance, which writes the host, key and web URLs into HostConstants and this
 * class. A subclass named by reflection replaces the base instance when its class is present.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvedex.social.PPYSNSRegion;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class AppConfig {
  public static int infoFlags = 144;
  public static int versionCode = 0;
  public static String versionName = null;
  public static String language;
  public static String configSource;
  public static String platformName = "android";
  public static String webRootUrl;
  public static String socialUrlString;
  public static URL socialUrl;
  public static CharSequence appLabel;
  public static String packageName;

  public static String moreAppsPath = "static_moreapps";

  public static String DEFAULT_HOST;
  /**
   * Created during class initialisation, while the field is still null, so getInstance always
   * builds the object here: the reflected subclass if that class exists, otherwise a plain
   * AppConfig.
   */
  private static AppConfig instance = getInstance();

  private static AppConfig getInstance() {
    if (instance == null) {
      if (ReflectUtil.existClass("com.jalvedex.base.PapayaConfig"))
        instance = (AppConfig) ReflectUtil.newInstance("com.jalvedex.base.PapayaConfig");
      else
        instance = new AppConfig();
    }
    return instance;
  }

  protected AppConfig() {
  }

  /**
   * If any lookup in the first block throws, the remaining fields of that block keep their earlier
   * values (null for the strings on a first run), and setup still goes on to the asset and region
   * steps.
   */
  public static void setup(Context context) {
    // Must come first, because stringID below resolves names against the package name that
    // ResourceIds.setup stores.
    ResourceIds.setup(context);
    packageName = context.getPackageName();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      versionCode = info.versionCode;
      versionName = info.versionName;

      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      appLabel = context.getPackageManager().getApplicationLabel(appInfo);

      String lang = SocialManager.getInstance().getSocialConfig().getPreferredLanguage();
      // A preference of "auto" takes the language from the app's own ppy_lang string resource, so
      // it follows the device locale; any other value is used as is.
      if ("auto".equals(lang))
        language = context.getResources().getString(ResourceIds.stringID("lang"));
      else
        language = lang;
      Logger.i("lang: setting %s, selected %s", lang, language);
    } catch (Exception e) {
      Logger.e(e, "Failed to getApplicationInfo");
    }
    try {
      InputStream in = AppRuntime.getApplicationContext().getAssets().open("papaya.cfg");
      Map<String, String> map = new HashMap<String, String>();
      ZipUtil.mapFromStream(in, map);
      in.close();
      configSource = map.get("source");
      Logger.i("source %s", configSource);
    } catch (IOException e) {
      // When the asset is absent or unreadable, configSource falls back to "social".
      configSource = "social";
      Logger.w(e, "open asserts "+"set"+".cfg !");
    }

    context.getString(ResourceIds.stringID("tab_apps")); 

    instance.changeHost(SocialManager.getInstance().getSocialConfig().getSNSRegion());
  }

  protected final void changeHost(PPYSNSRegion region) {
    if (region == PPYSNSRegion.CHINA) {
      HostConstants.host = HostConstants.baseHost + ".cn";
      HostConstants.secretKey = "__ppy_secret_cn";
      AppConfig.DEFAULT_HOST = "cn.sdkhost.example";
      AppConfig.webRootUrl = "http://cn.sdkhost.example/";
      AppConfig.socialUrlString = AppConfig.webRootUrl + "social/";
    } else {
      HostConstants.host = HostConstants.baseHost;
      HostConstants.secretKey = "__ppy_secret";
      AppConfig.DEFAULT_HOST = HostConstants.defaultHost;
      AppConfig.webRootUrl = HostConstants.defaultWebUrl;
      AppConfig.socialUrlString = AppConfig.webRootUrl + "social/";
    }
    // If the string is not a valid URL, socialUrl keeps its previous value, which is null until a
    // valid one has been built.
    try {
      socialUrl = new URL(socialUrlString);
    } catch (Exception e) {
      Logger.e("invalid url string for default_web_url: %s", socialUrlString);
    }

    HostConstants.regionCode = String.valueOf(region.region);
  }
}
