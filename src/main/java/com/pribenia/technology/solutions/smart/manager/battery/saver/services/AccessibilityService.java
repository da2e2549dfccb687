package com.pribenia.technology.solutions.smart.manager.battery.saver.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Force-stops the app whose details screen OptimizeActivity opened. OptimizeActivity stores
 * ServiceRunning = 1 in the "SmartManager" preferences; while it is 1, this service clicks the
 * settings app's force-stop button, then the confirmation dialog's OK, stores ServiceRunning = 0
 * and goes back.
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    static final String FORCE_STOP_BUTTON = "com.android.settings:id/force_stop_button";
    static final String CONFIRM_BUTTON = "android:id/button1";
    private boolean mForceStopClicked = false;

    /**
     * True when accessibility is on and this service is among the enabled accessibility services.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) {
            return false;
        }
        ComponentName self = new ComponentName(context, AccessibilityService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            if (self.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        SharedPreferences preferences = getSharedPreferences("SmartManager", 0);
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (preferences.getInt("ServiceRunning", 0) != 1 || root == null) {
            return;
        }
        if (!mForceStopClicked) {
            mForceStopClicked = click(root, FORCE_STOP_BUTTON);
        } else if (click(root, CONFIRM_BUTTON)) {
            mForceStopClicked = false;
            preferences.edit().putInt("ServiceRunning", 0).apply();
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    /**
     * Clicks the first enabled node under node with the given view id; false when there is none.
     */
    private boolean click(AccessibilityNodeInfo node, String viewId) {
        if (node == null) {
            return false;
        }
        if (viewId.equals(node.getViewIdResourceName()) && node.isEnabled()) {
            return node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            if (click(node.getChild(i), viewId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInterrupt() {
    }
}
