/*
 * Goes through every installed application, measures its cache and reports each nonempty one, then
 * hands over the full list. On API 26 and above it asks StorageStatsManager directly. Below that
 * it calls PackageManager's hidden getPackageSizeInfo by reflection and blocks on a latch until
 * the asynchronous observer answers or five seconds pass. ContextUtil.sApplicationContext must be
 * set before execute, since doInBackground reads it.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.task;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;

import com.pribenia.technology.solutions.smart.manager.battery.saver.callback.IScanCallback;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.JunkInfo;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.ContextUtil;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Scans every installed app's cache off the UI thread. The callback gets onBegin, then one
 * onProgress per app whose cache holds bytes, then, unless the task was cancelled, onFinish with
 * the whole list, all on the worker thread. An app whose size cannot be read is skipped.
 */
public class SysCacheScanTask extends AsyncTask<Void, Void, Void> {
    /**
     * Called on the worker thread, so an implementation that updates views has to move that work
     * to the main thread.
     */
    private final IScanCallback mCallback;

    public SysCacheScanTask(IScanCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mCallback.onBegin();
        Context context = ContextUtil.sApplicationContext;
        PackageManager packageManager = context.getPackageManager();
        ArrayList<JunkInfo> junks = new ArrayList<>();
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            // Both -1 (unreadable) and 0 (empty) fail the check below, so neither is reported.
            long cacheSize = getCacheSize(context, app);
            if (cacheSize > 0) {
                JunkInfo info = new JunkInfo();
                info.mName = String.valueOf(packageManager.getApplicationLabel(app));
                info.mPackageName = app.packageName;
                info.mSize = cacheSize;
                junks.add(info);
                mCallback.onProgress(info);
            }
        }
        // Cancellation is checked only here. A cancelled scan still runs the whole loop and every
        // onProgress call, and skips only onFinish.
        if (!isCancelled()) {
            mCallback.onFinish(junks);
        }
        return null;
    }

    /**
     * The app's cache bytes, or -1 when they cannot be read: StorageStatsManager from API 26,
     * PackageManager's hidden getPackageSizeInfo below that.
     */
    private long getCacheSize(Context context, ApplicationInfo app) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageStatsManager storageStatsManager =
                        (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                // Any exception from this query, a SecurityException for instance, is caught below
                // and returns -1.
                return storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT,
                        app.packageName, Process.myUserHandle()).getCacheBytes();
            }
            // A one-element array lets the anonymous observer write a value this method reads
            // back. It stays -1 unless the callback reports success with non-null stats.
            final long[] cacheSize = {-1};
            final CountDownLatch latch = new CountDownLatch(1);
            PackageManager packageManager = context.getPackageManager();
            packageManager.getClass()
                    .getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                    .invoke(packageManager, app.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                            if (succeeded && stats != null) {
                                cacheSize[0] = stats.cacheSize;
                            }
                            latch.countDown();
                        }
                    });
            // The result of await is ignored. After a timeout the method returns what the array
            // holds, still -1 unless the callback already wrote, and a later callback's write is
            // lost.
            latch.await(5, TimeUnit.SECONDS);
            return cacheSize[0];
        } catch (Exception e) {
            return -1;
        }
    }
}
