/*
 * Feeds the accessibility service made-up windows under Robolectric, then checks which clicks and
 * global actions it performs. It also checks the static settings probe. The force-stop flow is
 * gated by the "ServiceRunning" int in the "SmartManager" preferences. With it at 1, the service
 * clicks a force-stop button and then a dialog's button1, sets the flag to 0 and presses back.
 * With the flag at 0, a later force-stop window gets no click.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.services;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own service, already
     * created by setupService.
     */
    private final AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
    private final SharedPreferences preferences = app.getSharedPreferences("SmartManager", 0);

    /** Shows the service a window holding one enabled button with the given view id. */
    private AccessibilityNodeInfo showWindowWithButton(String viewId) {
        // The button is a child of the root, not the root itself, so the service has to search the
        // root's children to find it.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setViewIdResourceName(viewId);
        button.setEnabled(true);
        shadowOf(root).addChild(button);
        // The root must be in place before the event fires, because the service reads the active
        // window when it handles the event.
        shadowOf(service).setRootInActiveWindow(root);
        // Each call looks like a new window appearing, so the service decides afresh what to
        // click.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return button;
    }

    @Test
    public void forceStopsTheAppWhileServiceRunningIsOne() {
        // apply() updates the in-memory map at once, so the service reads 1 without waiting for
        // the disk write.
        preferences.edit().putInt("ServiceRunning", 1).apply();
        AccessibilityNodeInfo forceStop = showWindowWithButton("com.android.settings:id/force_stop_button");
        // A singleton list proves exactly one click, so a doubled click would fail here.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
        // android:id/button1 is the positive button of an AlertDialog, the confirm step after
        // force stop.
        AccessibilityNodeInfo confirm = showWindowWithButton("android:id/button1");
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(confirm).getPerformedActions());
        // The default of -1 makes a missing key fail, not pass as 0.
        assertEquals(0, preferences.getInt("ServiceRunning", -1));
        assertEquals(Collections.singletonList(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());

        // The flag is now 0, so the same force-stop window must be left alone.
        forceStop = showWindowWithButton("com.android.settings:id/force_stop_button");
        assertTrue(shadowOf(forceStop).getPerformedActions().isEmpty());
    }

    @Test
    public void isOnOnlyWhenAccessibilityIsOnAndThisServiceIsEnabled() {
        String self = app.getPackageName() + "/.services.AccessibilityService";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, self);
        // The service is listed, but ACCESSIBILITY_ENABLED was never set, so the probe must say
        // false.
        assertFalse(AccessibilityService.isAccessibilitySettingsOn(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(AccessibilityService.isAccessibilitySettingsOn(app));
        // Replacing the list with another app's service makes the probe false even with the switch
        // still at 1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "org.example.reader/org.example.reader.Service");
        assertFalse(AccessibilityService.isAccessibilitySettingsOn(app));
    }
}
