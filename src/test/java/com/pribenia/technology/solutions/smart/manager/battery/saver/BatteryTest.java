/*
 * Robolectric tests that drive the Battery and Optimize screens the way a user reaches them. They
 * check the level animation and remaining-time text, the settings buttons with and without a
 * write-settings grant, the optimize flow through the accessibility service and its preference
 * flag, and the guide service. Battery level is injected with a sticky ACTION_BATTERY_CHANGED
 * broadcast. Each next screen is built from the intent the previous one recorded through shadowOf.
 * Timing checks depend on advancing the main looper by set amounts of virtual time.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.natasa.progressviews.LineProgressBar;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.BatteryActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.MainActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.OptimizeActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppOptimizeModel;
import com.pribenia.technology.solutions.smart.manager.battery.saver.services.AccessibilityGuideService;
import com.pribenia.technology.solutions.smart.manager.battery.saver.services.AccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    /**
     * Robolectric gives each test a fresh application, and sticky broadcasts, shared preferences
     * and settings all go through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void setBatteryLevel(int level) {
        // Only EXTRA_LEVEL is set. A new sticky broadcast replaces the earlier one, which is how
        // the first test lowers the level before reopening the screen.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    /** Opens the Battery screen through the home screen's Battery button. */
    private BatteryActivity openBattery() {
        // setup runs the activity through create, start and resume. MainActivity's startService
        // call is only recorded by the shadow.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_battery).performClick();
        // Clicking only records the intent. Building BatteryActivity from getNextStartedActivity
        // passes on whatever extras the button set.
        return Robolectric.buildActivity(BatteryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void barCountsUpToTheLevelAndTheRemainingTimeFollowsIt() {
        setBatteryLevel(85);
        BatteryActivity activity = openBattery();
        LineProgressBar bar = (LineProgressBar) activity.findViewById(R.id.battery_progress);
        // Advances 4300 ms of virtual time, written as 100 + 84 × 50, by which point the bar must
        // read 85 and show "85%".
        ShadowLooper.idleMainLooper(100 + 84 * 50, TimeUnit.MILLISECONDS);
        assertEquals(85, (int) ReflectionHelpers.getField(bar, "progress"));
        assertEquals("85%", ReflectionHelpers.getField(bar, "text"));
        // Two more seconds must leave progress at 85. Then getNextScheduledTaskTime of zero means
        // nothing is left queued, so the animation has to stop by itself at the level.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(85, (int) ReflectionHelpers.getField(bar, "progress"));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // At 85% the text must read "17 h 34 m" in green.
        assertEquals("17 h 34 m", text(activity, R.id.txt_battery_remaining_time));
        assertEquals(activity.getResources().getColor(R.color.green),
                ((TextView) activity.findViewById(R.id.txt_battery_remaining_time)).getCurrentTextColor());
        // No "apps" extra came with the intent, so the count must be 0 and Optimize must be
        // disabled.
        assertEquals("Optimising: 0 apps", text(activity, R.id.txt_optimise_apps));
        assertFalse(activity.findViewById(R.id.optimize).isEnabled());

        setBatteryLevel(8);
        // A freshly opened screen must pick up the new 8% level, showing "1 h 21 m" in red.
        activity = openBattery();
        assertEquals("1 h 21 m", text(activity, R.id.txt_battery_remaining_time));
        assertEquals(activity.getResources().getColor(R.color.red),
                ((TextView) activity.findViewById(R.id.txt_battery_remaining_time)).getCurrentTextColor());
    }

    @Test
    public void settingsButtonsOpenWhatResolvesElseSetBrightness() throws Exception {
        BatteryActivity activity = openBattery();
        activity.findViewById(R.id.battery_detail).performClick();
        activity.findViewById(R.id.powersavingmode).performClick();
        // With nothing resolving either settings intent, neither click may start an activity, and
        // the fallback must leave screen brightness at 50.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(50, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // Registering a ResolveInfo for each action makes the package manager resolve it, so the
        // same two buttons must now start those exact intents.
        for (String action : new String[]{Intent.ACTION_POWER_USAGE_SUMMARY, Settings.ACTION_BATTERY_SAVER_SETTINGS}) {
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = action;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), settings);
        }
        activity.findViewById(R.id.battery_detail).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.powersavingmode).performClick();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Ultra power saving needs no resolving activity: it must switch brightness mode to manual
        // and set brightness to 0.
        activity.findViewById(R.id.ultrapowersavingmode).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** The device refuses system settings writes: the app has no write-settings grant. */
    @Implements(Settings.System.class)
    public static class RefusedSettings extends ShadowSettings.ShadowSystem {
        /**
         * A SecurityException here is what a device without the write-settings grant gives on a
         * system settings write.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            throw new SecurityException("WRITE_SETTINGS");
        }
    }

    @Test
    @Config(shadows = RefusedSettings.class)
    public void withoutTheWriteSettingsGrantTheBrightnessButtonsAskForIt() {
        BatteryActivity activity = openBattery();
        // Each brightness button must react to the refused write by starting
        // ACTION_MANAGE_WRITE_SETTINGS with this package's "package:" URI.
        for (int mode : new int[]{R.id.powersavingmode, R.id.ultrapowersavingmode}) {
            activity.findViewById(mode).performClick();
            Intent grant = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
            assertEquals(Uri.parse("package:" + app.getPackageName()), grant.getData());
        }
    }

    @Test
    public void optimizeStopsAppsThroughTheAccessibilityServiceAndBackReturnsTheRest() {
        // The labels installed here are the names the Optimize rows must show.
        TestApps.install("org.example.alpha", "Alpha");
        TestApps.install("org.example.beta", "Beta");
        ArrayList<AppOptimizeModel> apps = new ArrayList<>();
        for (String packageName : new String[]{"org.example.alpha", "org.example.beta"}) {
            AppOptimizeModel model = new AppOptimizeModel();
            model.setPackageName(packageName);
            // appcpu is a string, and the row must show "4" as "CPU:4.0%".
            model.setAppcpu("4");
            apps.add(model);
        }
        // The list goes in the "apps" extra as a Serializable ArrayList, and two entries must give
        // "Optimising: 2 apps".
        BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class,
                new Intent(app, BatteryActivity.class).putExtra("apps", apps)).setup().get();
        assertEquals("Optimising: 2 apps", text(battery, R.id.txt_optimise_apps));
        battery.findViewById(R.id.optimize).performClick();
        // Optimize must finish the Battery screen and start OptimizeActivity.
        assertTrue(battery.isFinishing());
        Intent toOptimize = shadowOf(battery).getNextStartedActivity();
        assertEquals(OptimizeActivity.class.getName(), toOptimize.getComponent().getClassName());

        ActivityController<OptimizeActivity> controller = Robolectric.buildActivity(OptimizeActivity.class, toOptimize).setup();
        OptimizeActivity optimize = controller.get();
        // Idling runs any work that was posted, so the rows exist before they are read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) optimize.findViewById(R.id.mOptimize);
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.appname));
        assertEquals("Beta", text(list.getChildAt(1), R.id.appname));
        assertEquals("CPU:4.0%", text(list.getChildAt(0), R.id.cpuusage));

        list.getChildAt(0).findViewById(R.id.btnoptimize).performClick();
        // While the accessibility service is not enabled, the first click must open accessibility
        // settings, start the guide service and keep both rows.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(optimize).getNextStartedActivity().getAction());
        assertEquals(AccessibilityGuideService.class.getName(),
                shadowOf(optimize).getNextStartedService().getComponent().getClassName());
        assertEquals(2, list.getAdapter().getCount());

        // These two secure settings make isAccessibilitySettingsOn true: the enabled flag is 1,
        // and the single entry unflattens to this app's AccessibilityService component.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccessibilityService.class.getName());
        // Now the click must open alpha's details page, store ServiceRunning = 1 for the
        // accessibility service to act on, and remove that row.
        list.getChildAt(0).findViewById(R.id.btnoptimize).performClick();
        Intent details = shadowOf(optimize).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:org.example.alpha"), details.getData());
        assertEquals(1, app.getSharedPreferences("SmartManager", 0).getInt("ServiceRunning", 0));
        assertEquals(1, list.getAdapter().getCount());
        AppOptimizeModel again = new AppOptimizeModel();
        again.setPackageName("org.example.alpha");
        again.setAppcpu("2");
        ArrayList<AppOptimizeModel> newer = new ArrayList<>();
        newer.add(again);
        // A new intent to the running screen must replace the row data, so alpha's CPU now reads
        // 2.0.
        controller.newIntent(new Intent(app, OptimizeActivity.class).putExtra("apps", newer));
        ShadowLooper.idleMainLooper();
        list = (ListView) optimize.findViewById(R.id.mOptimize);
        assertEquals("CPU:2.0%", text(list.getChildAt(0), R.id.cpuusage));

        // Back must start BatteryActivity carrying the one remaining app, so its count reads 1 and
        // Optimize is enabled.
        optimize.onBackPressed();
        battery = Robolectric.buildActivity(BatteryActivity.class, shadowOf(optimize).getNextStartedActivity()).setup().get();
        assertEquals("Optimising: 1 apps", text(battery, R.id.txt_optimise_apps));
        assertTrue(battery.findViewById(R.id.optimize).isEnabled());
        battery.onBackPressed();
        // Back from Battery must start MainActivity explicitly.
        assertEquals(MainActivity.class.getName(), shadowOf(battery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideServiceTellsTheUserAndStops() {
        // Runs create, then a single onStartCommand with flags 0 and start id 1.
        AccessibilityGuideService service = Robolectric.buildService(AccessibilityGuideService.class).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.accessibility_guide), ShadowToast.getTextOfLatestToast());
        // The service must show the guide text as a toast and stop itself in that same call.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
