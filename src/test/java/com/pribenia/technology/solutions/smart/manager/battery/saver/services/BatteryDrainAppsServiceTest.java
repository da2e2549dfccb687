/*
 * Runs BatteryDrainAppsService end to end, from the intent MainActivity starts to the notification
 * that opens OptimizeActivity. Time moves forward by idling the service handler's looper one
 * minute at a time. Each minute the service runs top, here a script that counts its runs. With
 * SDK_INT at 21, it also matches processes from ActivityManager. Rows for this package,
 * system_server, com.android.phone, com.google.android.gms and a 0% app give no notification 12. A
 * user app at 3% gives one that lists only that app. After destroy, the handler stops taking posts
 * and two settings flags read false.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.services;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.TestApps;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.MainActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.OptimizeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device: a top of its own on the test JVM's PATH (target/test-bin, set in the
 * POM) that counts its runs, and, with SDK_INT below 22, the process list from ActivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryDrainAppsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The script appends one empty line to this file per run, so its line count equals the number
     * of top runs.
     */
    private final File runs = new File("target/test-bin/runs");

    @After
    public void tearDown() {
        // run() sets this static field to 21 and it outlives the test, so it is set back to 35
        // here.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Runs each process with the given CPU percentage, as the device's top would list them. */
    private void run(String[] names, int[] cpu) throws Exception {
        // Rows copy the device top layout, with CPU% in the third column and the name last. For
        // i=1 and cpu 9 the row is "  201  0   9% S    20 100000K  20000K  fg u0_a51
        // system_server".
        StringBuilder top = new StringBuilder("  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name\n");
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            top.append(String.format(" %4d  0 %3d%% S    20 100000K  20000K  fg u0_a5%d   %s\n", 200 + i, cpu[i], i, names[i]));
            // Each process gets the same PID, 200+i, as its top row, so both sources describe the
            // same process.
            processes.add(new ActivityManager.RunningAppProcessInfo(names[i], 200 + i, null));
        }
        File script = new File("target/test-bin/top");
        script.getParentFile().mkdirs();
        // The quoted 'EOF' keeps the table literal. Any arguments other than "-m 150 -d 1 -n 1"
        // make the script exit 1 with no output and no run recorded.
        Files.write(script.toPath(), ("#!/bin/sh\n[ \"$*\" = \"-m 150 -d 1 -n 1\" ] || exit 1\necho >> " + runs + "\ncat <<'EOF'\n" + top + "EOF\n").getBytes());
        script.setExecutable(true);
        // 21 is below 22, which is the case where the process list comes from ActivityManager.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void notifiesAboutBusyUserAppsEveryMinuteAndTheNotificationOpensOptimize() throws Exception {
        for (String packageName : new String[]{"org.example.alpha", "org.example.idle", "com.android.phone", "com.google.android.gms"}) {
            // Only alpha gets a distinct label, "Alpha", which the list row later shows. Phone and
            // gms are installed yet must still be left out.
            TestApps.install(packageName, packageName.equals("org.example.alpha") ? "Alpha" : packageName);
        }
        // The runs file stays on disk between builds, so it is cleared to start counting from
        // zero.
        runs.delete();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<BatteryDrainAppsService> controller =
                Robolectric.buildService(BatteryDrainAppsService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        ShadowLooper sampler = shadowOf(controller.get().handler.getLooper());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        run(new String[]{app.getPackageName(), "system_server", "com.android.phone", "com.google.android.gms", "org.example.idle"},
                new int[]{5, 9, 7, 6, 0});
        // One minute gives one sample, and every row here is this package, a system process or
        // idle, so no notification.
        sampler.idleFor(60, TimeUnit.SECONDS);
        assertNull(shadowOf(notifications).getNotification(12));

        run(new String[]{"org.example.idle", "org.example.alpha"}, new int[]{0, 3});
        // Alpha at 3% is the only busy user app, so notification 12 is posted.
        sampler.idleFor(60, TimeUnit.SECONDS);
        Notification notification = shadowOf(notifications).getNotification(12);
        assertEquals("Application consume power", shadowOf(notification).getContentTitle());
        OptimizeActivity optimize = Robolectric.buildActivity(OptimizeActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Running the main looper lets OptimizeActivity finish filling its list before the list is
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) optimize.findViewById(R.id.mOptimize);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.appname)).getText().toString());
        // The 3 from top is shown as a float with one decimal.
        assertEquals("CPU:3.0%", ((TextView) list.getChildAt(0).findViewById(R.id.cpuusage)).getText().toString());

        // Two one-minute idles give 2 runs, so the second start command did not add a second
        // sampler.
        assertEquals(2, Files.readAllLines(runs.toPath()).size());
        controller.destroy();
        // post() returns false once the handler's looper has quit, which shows destroy stopped
        // sampling.
        assertFalse(controller.get().handler.post(() -> { }));
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The defaults are true, so only an explicit false written by the service passes.
        assertFalse(settings.getBoolean("servicerunning", true));
        assertFalse(settings.getBoolean("checkbox", true));
    }
}
