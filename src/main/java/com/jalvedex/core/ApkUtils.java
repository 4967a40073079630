/*
 * Static checks: whether a package is installed, using the package manager of AppRuntime's
 * context, and whether the screen size class is large or bigger.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Installed packages and the device class.
 */
public final class ApkUtils {

  private ApkUtils() {
  }

  public static boolean checkApkExist(String packageName) {
    // An empty name is false. Any exception from the lookup, including a missing package or
    // AppRuntime not yet initialized, also gives false.
    if (ReflectUtil.isEmpty(packageName))
      return false;
    try {
      AppRuntime.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isTabletDevice(Context context) {
    // Masks the size bits of screenLayout. LARGE and XLARGE count as tablets, while SMALL and
    // NORMAL do not.
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
