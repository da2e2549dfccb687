/*
 * Robolectric tests of the home screen. Building MainActivity must start the battery drain monitor
 * service, and each of its four buttons must open its own screen. The discover list must show two
 * groups, both already expanded, and a discover row must launch an installed app or else open its
 * store page. startHome builds the activity through its full lifecycle and then runs pending
 * main-looper work. The last test sets up the package manager before startHome, because the device
 * must already hold the Focus app when the screen is built.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.BatteryActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.MainActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.RamActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.SecurityActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.StorageActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.services.BatteryDrainAppsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity startHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume. Idling afterwards runs any work the activity
        // posted to the main looper during those callbacks, so the tests see its views in their
        // settled state.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void homeButtonsStartTheirScreensAndTheMonitorStarts() {
        MainActivity activity = startHome();
        ShadowActivity shadow = shadowOf(activity);
        // The first recorded service start must be the monitor. Reading it removes it from the
        // queue, so a second call would return the next start.
        assertEquals(BatteryDrainAppsService.class.getName(),
                shadow.getNextStartedService().getComponent().getClassName());
        // buttons and screens are parallel arrays, and index i of one pairs with index i of the
        // other. Both must keep the same length and order.
        int[] buttons = {R.id.btn_battery, R.id.btn_ram, R.id.btn_storage, R.id.btn_security};
        Class<?>[] screens = {BatteryActivity.class, RamActivity.class, StorageActivity.class, SecurityActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the oldest unread intent from the queue, so each click
            // is checked against the intent it produced.
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void securityOpensWithItsAdSlotHidden() {
        SecurityActivity activity = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        assertEquals("Your device is secure", ((TextView) activity.findViewById(R.id.txtsecure)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.adlayout).getVisibility());
    }

    @Test
    public void discoverListShowsEveryGroupExpandedWithItsChildren() {
        ExpandableListView list = (ExpandableListView) startHome().findViewById(R.id.discover_list);
        // The adapter must hold exactly two groups, and both must be expanded without any click
        // from the test.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        // getChildAt counts visible rows, not adapter positions. Row 0 is the first group, and row
        // 1 is its child only because group 0 is expanded.
        View group = list.getChildAt(0);
        assertEquals("Firefox", ((TextView) group.findViewById(R.id.appname)).getText().toString());
        assertEquals("A fast and private web browser", ((TextView) group.findViewById(R.id.appdesc)).getText().toString());
        assertNotNull(((ImageView) group.findViewById(R.id.banner)).getDrawable());
        assertNotNull(((ImageView) group.findViewById(R.id.appicon)).getDrawable());
        View child = list.getChildAt(1);
        assertEquals("Firefox Focus", ((TextView) child.findViewById(R.id.appname)).getText().toString());
        assertNotNull(((ImageView) child.findViewById(R.id.appicon)).getDrawable());
    }

    @Test
    public void discoverRowLaunchesAnInstalledAppElseOpensItsStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo focus = new PackageInfo();
        focus.packageName = "org.mozilla.focus";
        // Only Focus is installed, so row 1 is the installed case. Firefox is never installed, so
        // row 0 stays the store case.
        packages.installPackage(focus);
        ComponentName launcher = new ComponentName("org.mozilla.focus", "org.mozilla.focus.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are registered, so a launcher query for
        // the package resolves to this component.
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
        MainActivity activity = startHome();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.discover_list);

        list.getChildAt(1).performClick();
        // The launch is read from the application's shadow, not the activity's, and it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Activity checking is still off at this point, so the market: link is recorded even
        // though nothing handles it.
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=org.mozilla.firefox",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The fake browser is registered for this exact https intent, so it is the only store link
        // that resolves.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=org.mozilla.firefox"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        packages.addResolveInfoForIntent(web, browser);
        // With checking on, startActivity throws ActivityNotFoundException for an intent nothing
        // resolves. The market: link now fails, so the second click must end on the https store
        // page.
        shadowOf(app).checkActivities(true);
        list.getChildAt(0).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
