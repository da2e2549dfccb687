package com.pribenia.technology.solutions.smart.manager.battery.saver.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.text.format.Formatter;

/**
 * Cleaning helpers. killAppProcesses and freeAllAppsCache use ContextUtil.sApplicationContext, so
 * it must be assigned first.
 */
public class CleanUtil {

    public static String formatShortFileSize(Context context, long number) {
        return Formatter.formatShortFileSize(context, number);
    }

    public static void killAppProcesses(String packageName) {
        ActivityManager activityManager = (ActivityManager) ContextUtil.sApplicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(packageName);
    }

    /**
     * Asks the system to free as much storage as it can, which clears every app's cache. The
     * method is hidden, so it is called through reflection; below API 23 the CLEAR_APP_CACHE
     * permission allows it.
     */
    public static void freeAllAppsCache() {
        PackageManager packageManager = ContextUtil.sApplicationContext.getPackageManager();
        try {
            packageManager.getClass()
                    .getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
                    .invoke(packageManager, Long.MAX_VALUE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
