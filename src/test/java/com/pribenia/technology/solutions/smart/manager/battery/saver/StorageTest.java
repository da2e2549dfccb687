/*
 * Robolectric tests of the storage screen with fake storage figures. ShadowStatFs supplies the
 * volume size, StorageStatsManager supplies each app's cache bytes, and CacheFreeingShadow
 * captures the size the app asks to free. openStorage registers the figures first, then goes
 * through the home button and polls until the info layout replaces the loading animation. The
 * tests cover the totals, the cache sum, the arc counting up and turning red on low space, a scan
 * from a recreated screen not being counted twice, the buttons, and the cleaner below API 23.
 * tearDown restores SDK_INT because one test lowers it.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.CleanJunkFActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.MainActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.StorageActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.UserDataActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.CacheFreeingShadow.class)
public class StorageTest {
    /**
     * ShadowStatFs uses 4096-byte blocks, so 262,144 blocks make 1 GB.
     */
    private static final int BLOCKS_PER_GB = 1024 * 1024 / 4;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the storage the app asks the system to free. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class CacheFreeingShadow extends ShadowApplicationPackageManager {
        /**
         * The field is static so the test can read it after the app's call. It keeps its last
         * value until something overwrites it.
         */
        static long freed;

        @Implementation
        protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
            freed = freeStorageSize;
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private void setCache(String packageName, long cacheBytes) {
        // Installs the package with its own name as the label, then gives it a cache size on the
        // default volume for the current user.
        TestApps.install(packageName, packageName);
        StorageStats stats = new StorageStats();
        stats.cacheBytes = cacheBytes;
        StorageStatsManager manager = (StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE);
        shadowOf(manager).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    /** Opens the Storage screen through the home screen's Storage button and waits for its scan. */
    private StorageActivity openStorage(int totalGb, int freeGb) throws InterruptedException {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                totalGb * BLOCKS_PER_GB, freeGb * BLOCKS_PER_GB, freeGb * BLOCKS_PER_GB);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_storage).performClick();
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Polls at most 100 times, 50 ms apart, idling the main looper each time so the scan's
        // result is applied.
        for (int i = 0; i < 100 && activity.findViewById(R.id.StorageInfoLayout).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.StorageInfoLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.StorageanimLayout).getVisibility());
        return activity;
    }

    private static String text(StorageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStorageAndTheAppsCacheAndCountsTheArcUp() throws Exception {
        setCache("org.example.alpha", 3_000_000);
        setCache("org.example.beta", 2_000_000);
        // This package is installed with no storage stats. The expected sum of 5,000,000 shows it
        // adds no cache.
        TestApps.install("org.example.unreadable", "Unreadable");
        StorageActivity activity = openStorage(32, 8);
        assertEquals("Total:32 GB", text(activity, R.id.txttotalstorage));
        assertEquals("8 GB free", text(activity, R.id.txtfreestorage));
        // 24 GB is total minus free, 32 - 8.
        assertEquals("System/User data:24 GB", text(activity, R.id.txtsys_userdata));
        // 3,000,000 + 2,000,000 bytes of cache, formatted with the platform's Formatter so the
        // text matches the screen.
        assertEquals("Unnecessary data:" + Formatter.formatShortFileSize(app, 5_000_000), text(activity, R.id.txtunnecessarydata));
        ArcProgress arc = (ArcProgress) activity.findViewById(R.id.storage_progress);
        // 100 ms plus 74 steps of 50 ms of looper time must carry the arc up to 75, the used share
        // 24 / 32. The extra second then shows that it stays at 75.
        ShadowLooper.idleMainLooper(100 + 74 * 50, TimeUnit.MILLISECONDS);
        assertEquals(75, arc.getProgress());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(75, arc.getProgress());
        // A zero next task time means nothing is left scheduled, so the count-up has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // With 8 of 32 GB free the arc is not red. With 6 of 32 GB free, about 81% used, it must
        // be red.
        assertNotEquals(activity.getResources().getColor(R.color.red), arc.getFinishedStrokeColor());

        arc = (ArcProgress) openStorage(32, 6).findViewById(R.id.storage_progress);
        assertEquals(activity.getResources().getColor(R.color.red), arc.getFinishedStrokeColor());
    }

    @Test
    public void aScanStartedBeforeTheScreenIsRecreatedIsNotCountedAgain() {
        setCache("org.example.alpha", 3_000_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 * BLOCKS_PER_GB, BLOCKS_PER_GB, BLOCKS_PER_GB);
        List<Runnable> scans = new ArrayList<>();
        // Scans handed to the AsyncTask executor are stored in a list instead of running. This
        // keeps the scan started before recreate pending until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        // recreate destroys the first activity and builds a new one, which starts its own scan.
        // Both scans run afterwards, on the test thread.
        ActivityController<StorageActivity> controller = Robolectric.buildActivity(StorageActivity.class).setup().recreate();
        scans.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The screen must show only alpha's 3,000,000 bytes, not a sum taken across both scans.
        assertEquals("Unnecessary data:" + Formatter.formatShortFileSize(app, 3_000_000), text(controller.get(), R.id.txtunnecessarydata));
    }

    @Test
    public void buttonsOpenStorageSettingsUserDataAndTheCacheGuide() throws Exception {
        StorageActivity activity = openStorage(32, 8);
        activity.findViewById(R.id.storage_detail).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn__userdata).performClick();
        assertEquals(UserDataActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnunnecessary_delete).performClick();
        // At the test's default SDK level, the delete button shows a guide dialog. Its button3
        // opens the same storage settings and must close the dialog.
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.button3).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(guide.isShowing());
    }

    @Test
    public void belowApi23DeleteOpensTheCleanerWhichFreesTheCacheAndShowsItsSize() throws Exception {
        setCache("org.example.alpha", 3_000_000);
        StorageActivity activity = openStorage(32, 8);
        // SDK_INT is lowered only after the screen has loaded, so only the delete click sees the
        // older level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        activity.findViewById(R.id.btnunnecessary_delete).performClick();
        CleanJunkFActivity cleaner = Robolectric.buildActivity(CleanJunkFActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
 // The recorded request is Long.MAX_VALUE, the largest size that can be asked for.
 assertEquals(Long.MAX_VALUE, CacheFreeingShadow.freed);
        TextView cleaned = (TextView) ((ViewGroup) cleaner.findViewById(android.R.id.content)).getChildAt(0);
        // The text shows the cache found for alpha, 3,000,000 bytes.
        assertEquals("Cleaned " + Formatter.formatShortFileSize(app, 3_000_000), cleaned.getText().toString());
    }
}
