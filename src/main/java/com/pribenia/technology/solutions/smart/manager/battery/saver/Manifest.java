/*
 * Declares the constant string for the permission that lets the app clear app caches.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

public final class Manifest {
    public static final class permission {
        public static final String CLEAR_APP_CACHE = "android.permission.CLEAR_APP_CACHE";
    }
}
