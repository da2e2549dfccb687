/*
 * Keeps a static application context so that resource strings can be read without passing a
 * Context.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.util;

import android.content.Context;

public class ContextUtil {
    public static Context sApplicationContext;

    public static String getString(int resId) {
        return sApplicationContext.getResources().getString(resId);
    }
}
