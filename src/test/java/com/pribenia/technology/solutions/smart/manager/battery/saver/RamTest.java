/*
 * Robolectric tests of the RAM screen, driven by a fake ActivityManager. setUp fixes memory at 4
 * GB total and 1 GB available, runProcesses supplies the running processes, and
 * ProcessMemoryShadow answers each memory query. Tests reach the screen through the home button.
 * waitUntil then polls until the loading layout is gone, because the list is filled by work that
 * runs off the test thread. The tests cover the memory figures, which processes become rows,
 * ending one app or all of them, and that End All is ignored while loading. tearDown restores the
 * static SDK_INT that setUp lowers.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.MainActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.RamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * At SDK 35 the process list comes from this machine's /proc, so SDK_INT is set below 22 for the
 * list to come from ActivityManager, whose processes and memory the test feeds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RamTest.ProcessMemoryShadow.class)
public class RamTest {
    /**
     * Bytes in one binary gigabyte. The "4 GB", "1 GB free" and "3 GB" texts come from multiples
     * of it.
     */
    private static final long GB = 1024L * 1024 * 1024;
    private ActivityManager activityManager;

    /** Every process uses 150 MB of PSS; the second one is read once slowRead is counted down. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * The latch starts with a count of zero, so await returns at once.
         * endAllWhileTheListLoadsDoesNothing swaps in a count of one to hold a read back.
         */
        static CountDownLatch slowRead = new CountDownLatch(0);

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws InterruptedException {
            // runProcesses assigns pids 100, 101 and so on in order, so pid 101 is the second
            // process. Only that read can be held back.
            if (pids[0] == 101) {
                slowRead.await();
            }
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // otherPss is in kilobytes, so 150 * 1024 is 150 MB.
            info.otherPss = 150 * 1024;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Before
    public void setUp() {
        // SDK_INT is set before any activity is built, so the screen sees the lowered level when
        // it loads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GB total minus 1 GB available leaves 3 GB used, and 3 / 4 gives the 75 the arc must
        // show.
        memory.totalMem = 4 * GB;
        memory.availMem = GB;
        shadowOf(activityManager).setMemoryInfo(memory);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private void runProcesses(String... names) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // The third argument is the package list, left null. Each pid is 100 plus the
            // process's index.
            processes.add(new ActivityManager.RunningAppProcessInfo(names[i], 100 + i, null));
        }
        shadowOf(activityManager).setProcesses(processes);
    }

    /** Opens the RAM screen through the home screen's RAM button and waits for its list. */
    private RamActivity openRam() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_ram).performClick();
        RamActivity activity = Robolectric.buildActivity(RamActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // ramanimLayout turning GONE signals that the load has finished. Reading the list before
        // then would find no rows.
        waitUntil(() -> activity.findViewById(R.id.ramanimLayout).getVisibility() == View.GONE);
        return activity;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The loop polls at most 100 times, 100 ms apart, which is about ten seconds. Each poll
        // idles the main looper so that results posted back from the worker are applied.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The test fails if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsInstalledRunningAppsUnderTheMemoryHeaderAndEndsOne() throws Exception {
        TestApps.install("org.example.alpha", "Alpha");
        TestApps.install("org.example.beta", "Beta");
        // 'system' is not an installed package, and 'org.example.beta:remote' is a second process
        // name for beta. Even so, only two rows are expected from these four processes.
        runProcesses("org.example.alpha", "org.example.beta", "org.example.beta:remote", "system");
        RamActivity activity = openRam();
        View screen = activity.getWindow().getDecorView();
        assertEquals(75, ((ArcProgress) activity.findViewById(R.id.ram_progress)).getProgress());
        assertEquals("1 GB free", text(screen, R.id.txtfreeram));
        assertEquals("System and Apps: 3 GB", text(screen, R.id.txtsysapps));
        assertEquals("Total: 4 GB(excluded reserved memory)", text(screen, R.id.txttotalram));
        assertEquals("Background Applications: 2", text(screen, R.id.totalapps));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.junk_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View alpha = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alpha", text(alpha, R.id.appname));
        assertEquals("RAM:150 MB, CPU : 0.00%", text(alpha, R.id.ramusage));

        alpha.findViewById(R.id.btnend).performClick();
        // getBackgroundPackage holds the last package passed to killBackgroundProcesses. The End
        // button must kill alpha by package name, then remove its row and drop the count to 1.
        assertEquals("org.example.alpha", shadowOf(activityManager).getBackgroundPackage());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Background Applications: 1", text(screen, R.id.totalapps));
    }

    @Test
    public void endAllKillsEveryAppRemovesTheRowsAndFinishes() throws Exception {
        TestApps.install("org.example.alpha", "Alpha");
        TestApps.install("org.example.beta", "Beta");
        runProcesses("org.example.alpha", "org.example.beta");
        RamActivity activity = openRam();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.junk_list);
        activity.findViewById(R.id.btn_end_allApps).performClick();
        // Every kill happens on the click itself, so beta, the last row, is recorded while both
        // rows remain. The rows then go one at a time, and the screen finishes once none is left.
        assertEquals("org.example.beta", shadowOf(activityManager).getBackgroundPackage());
        assertEquals(2, list.getAdapter().getItemCount());
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        waitUntil(activity::isFinishing);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("RamActivity Optimized!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endAllWhileTheListLoadsDoesNothing() throws Exception {
        TestApps.install("org.example.alpha", "Alpha");
        TestApps.install("org.example.beta", "Beta");
        runProcesses("org.example.alpha", "org.example.beta");
        // A count of one blocks the read of pid 101, which keeps the screen loading while End All
        // is pressed.
        ProcessMemoryShadow.slowRead = new CountDownLatch(1);
        // The activity is built directly rather than through openRam, because openRam would wait
        // for a load that cannot finish while the latch is held.
        RamActivity activity = Robolectric.buildActivity(RamActivity.class).setup().get();
        activity.findViewById(R.id.btn_end_allApps).performClick();
        // The sleep gives any kill triggered by the click time to run before the test checks that
        // none was recorded.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activityManager).getBackgroundPackage());
        // Releasing the latch lets the held load finish. Both rows must then be present, which
        // shows the early click removed nothing.
        ProcessMemoryShadow.slowRead.countDown();
        waitUntil(() -> activity.findViewById(R.id.ramanimLayout).getVisibility() == View.GONE);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.junk_list)).getAdapter().getItemCount());
    }

    @Test
    public void endAllWithNoRowOnlyShowsTheToast() throws Exception {
        // The only process is not installed, so the list is empty. End All then only shows the
        // toast and does not finish the screen.
        runProcesses("system");
        RamActivity activity = openRam();
        activity.findViewById(R.id.btn_end_allApps).performClick();
        assertEquals("RamActivity Optimized!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
