package com.jalvedex.service;

import android.content.Context;
import android.content.Intent;

import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.Logger;

/**
 * Starts other applications installed on the device.
 */
public final class AppManager {

    private AppManager() {
    }

    /**
     * Starts the launch activity of the installed package; does nothing when the package is not
     * installed or has no launch activity.
     */
    public static void launchApplication(String packageName) {
        Context context = AppRuntime.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.w("No launch activity for %s", packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
