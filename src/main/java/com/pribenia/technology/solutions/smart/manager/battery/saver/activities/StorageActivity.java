/*
 * Shows external storage totals and the size of cache junk that a background scan finds. onCreate
 * binds views and the main-thread handler, fills the storage labels, builds the static junk
 * groups, then starts SysCacheScanTask. That order matters because the scan's finish callback
 * writes into group 1 and posts to the handler. When the finish message arrives, checkScanFinish
 * flattens the cache group, puts the sum of all groups in the unnecessary-data label, swaps the
 * loading view for the info view and animates the arc to the used percentage. The groups, handler
 * and scan flag are static, so each new instance replaces them for every caller.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.callback.IScanCallback;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.JunkGroup;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.JunkInfo;
import com.pribenia.technology.solutions.smart.manager.battery.saver.task.SysCacheScanTask;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.CleanUtil;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.ContextUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

public class StorageActivity extends AppCompatActivity {
    /**
     * Shared by every instance and by the static getTotalSize. It is null until resetState first
     * runs, and each new screen's resetState replaces it wholesale.
     */
    private static HashMap<Integer, JunkGroup> mJunkGroups = null;
    /**
     * Cleared by resetState and by checkScanFinish; onResume reads it to decide whether to reset
     * the unnecessary-data label to zero.
     */
    public static boolean mIsScanning = false;
    /**
     * Message codes that the scan callbacks post to handler; of the three, only the finish code
     * changes any state.
     */
    public static final int MSG_SYS_CACHE_BEGIN = 0x1001;
    public static final int MSG_SYS_CACHE_POS = 0x1002;
    public static final int MSG_SYS_CACHE_FINISH = 0x1003;
    private ArcProgress storageProgressBar;
    Button storage_detail, userData, delete_unnecessary;
    TextView total_Storage, free_storage, sysUserData, mUnnecessaryStorage;
    /**
     * Set only when the finish message arrives; checkScanFinish does nothing until it is true.
     */
    private boolean mIsSysCacheScanFinish = false;
    /**
     * Static, so the scan callbacks reach whichever handler the most recently created screen
     * built.
     */
    private static Handler handler;
    private RelativeLayout anim_layout, storage_layout;
    public AVLoadingIndicatorView mLoading;
    AlertDialog alertdialog;
    /**
     * Runs the arc animation steps; it is created in initialize on the UI thread, so its runnables
     * execute on the main looper.
     */
    private Handler mHandlerStorage;
    /**
     * Current arc value. It starts at 0 for each instance and is only ever incremented, so the
     * animation counts up from where it last stopped.
     */
    protected int mProgressStorage = 0;
    private Runnable mTimerStorage;
    /**
     * Kept so that onDestroy can cancel the scan this screen started.
     */
    private SysCacheScanTask sysCacheScanTask;
    //For google Ad
    NativeExpressAdView adView;
    LinearLayout mAdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_layout);
        initialize();
        action();
        resetState();
        startAnim();
        startScan();
    }

    @SuppressLint("HandlerLeak")
    private void initialize() {
        mHandlerStorage = new Handler();
        ContextUtil.sApplicationContext = getApplicationContext();
        storageProgressBar = (ArcProgress) findViewById(R.id.storage_progress);
        storage_detail = (Button) findViewById(R.id.storage_detail);
        userData = (Button) findViewById(R.id.btn__userdata);
        delete_unnecessary = (Button) findViewById(R.id.btnunnecessary_delete);
        total_Storage = (TextView) findViewById(R.id.txttotalstorage);
        free_storage = (TextView) findViewById(R.id.txtfreestorage);
        sysUserData = (TextView) findViewById(R.id.txtsys_userdata);
        mUnnecessaryStorage = (TextView) findViewById(R.id.txtunnecessarydata);
        mLoading = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);
        storage_layout = (RelativeLayout) findViewById(R.id.StorageInfoLayout);
        anim_layout = (RelativeLayout) findViewById(R.id.StorageanimLayout);

        // Created on the UI thread with no explicit looper, so it binds to the main looper.
        // handleMessage, and with it checkScanFinish and its view updates, therefore run on the UI
        // thread whatever thread the scan callbacks post from.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Begin and progress messages are received without effect; progress carries
                    // its JunkInfo in obj, which is not read here.
                    case StorageActivity.MSG_SYS_CACHE_BEGIN: {
                        break;
                    }
                    case StorageActivity.MSG_SYS_CACHE_POS: {
                        break;
                    }
                    case StorageActivity.MSG_SYS_CACHE_FINISH: {
                        mIsSysCacheScanFinish = true;
                        checkScanFinish();
                        break;
                    }
                }
            }
        };
        mAdLayout = (LinearLayout) findViewById(R.id.adlayout);
        adView = (NativeExpressAdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
       /* This is event for loading native express ad */
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() { /*For native express ad*/
                mAdLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Steps the arc by 1 every 50 ms after a 100 ms start delay. For a target of 60, the bar
     * reaches 60 at about 100 + 59 × 50 = 3050 ms. The runnable reposts itself until the bar
     * reaches progress.
     */
    private void animateStorageProgress(final int progress) {
        mTimerStorage = new Runnable() {

            @Override
            public void run() {
                mProgressStorage = mProgressStorage + 1;
                // Incrementing before the check means the last run sets exactly progress and posts
                // nothing more. A target of 0 makes the first run step to 1, skip the update and
                // stop.
                if (mProgressStorage <= progress) {
                    // This runnable already runs on the main looper through mHandlerStorage, so
                    // runOnUiThread executes the update immediately.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            storageProgressBar.setProgress(mProgressStorage);
                        }
                    });
                }
                if (mProgressStorage < progress) {
                    mHandlerStorage.postDelayed(this, 50);
                }
            }
        };
        mHandlerStorage.postDelayed(mTimerStorage, 100);
    }

    /**
     * Called from onCreate and again from every onResume, so the labels reflect space freed while
     * the screen was away; the click listeners are simply reassigned each time.
     */
    private void action() {
        total_Storage.setText("Total:" + DetailActivity.bytesToHuman(MainActivity.getTotalExternalMemorySize()));
        free_storage.setText(DetailActivity.bytesToHuman(MainActivity.getAvailableExternalMemorySize()) + " free");
        // Used space is total minus available, so any space the system does not report as
        // available counts as system/user data.
        sysUserData.setText("System/User data:" + DetailActivity.bytesToHuman(MainActivity.getTotalExternalMemorySize() - MainActivity.getAvailableExternalMemorySize()));
        // Above 78 percent used, the arc's finished stroke turns red; for example, 80 qualifies
        // and 78 does not.
        if (Integer.parseInt(getPercentageUsedExtMemory()) > 78) {
            storageProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.red));
        }
        storage_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), 0);
            }
        });
        userData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), UserDataActivity.class));

            }
        });
        delete_unnecessary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android M on, a guide dialog sends the user to the system storage settings;
                // older versions open CleanJunkFActivity directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(StorageActivity.this);
                    View view = getLayoutInflater().inflate(R.layout.access_guide_cache, null);
                    alertDialog.setView(view);
                    Button btnGotIt = (Button) view.findViewById(R.id.button3);
                    // The shown dialog is kept in a field so the button listener can dismiss it
                    // after launching settings.
                    alertdialog = alertDialog.show();

                    btnGotIt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                            alertdialog.dismiss();
                        }
                    });
                } else {

                    Intent intent = new Intent(getBaseContext(), CleanJunkFActivity.class);
                    startActivity(intent);

                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        action();
        // Only while the scan flag is set does the label go back to a zero size; otherwise the
        // total from the last finished scan stays.
        if (mIsScanning) {
            String totalSize = CleanUtil.formatShortFileSize(StorageActivity.this, 0L);
            mUnnecessaryStorage.setText("Unnecessary data:" + totalSize);
        }
    }

    /**
     * Used percentage, computed in whole MiB and truncated. For example, 32768 MiB total and 8192
     * MiB free give 24576 × 100 / 32768 = 75. A total under 1 MiB makes total 0, and the division
     * throws ArithmeticException.
     */
    public String getPercentageUsedExtMemory() {
        long total = MainActivity.getTotalExternalMemorySize() / (1024 * 1024);
        long free = MainActivity.getAvailableExternalMemorySize() / (1024 * 1024);
        long busy = total - free;
        long usedPercent = (busy * 100) / total;
        return String.valueOf(usedPercent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The next StorageActivity rebuilds the static groups and handler, so this screen's scan
        // must not finish into them, and its arc animation stops with it.
        sysCacheScanTask.cancel(false);
        mHandlerStorage.removeCallbacks(mTimerStorage);
    }

    void startAnim() {
        mLoading.setVisibility(View.VISIBLE);
    }

    void stopAnim() {
        anim_layout.setVisibility(View.GONE);
        storage_layout.setVisibility(View.VISIBLE);
    }

    public void startScan() {
        // Callbacks forward to the static handler. onFinish first adds the results to cache group
        // 1 and then posts, so the sizes are in place when checkScanFinish reads them.
        sysCacheScanTask = new SysCacheScanTask(new IScanCallback() {
            @Override
            public void onBegin() {
                Message msg = handler.obtainMessage(MSG_SYS_CACHE_BEGIN);
                msg.sendToTarget();
            }

            @Override
            public void onProgress(JunkInfo info) {
                Message msg = handler.obtainMessage(MSG_SYS_CACHE_POS);
                msg.obj = info;
                msg.sendToTarget();
            }

            @Override
            public void onFinish(ArrayList<JunkInfo> children) {
                // Needs resetState to have run so that key 1 exists. Each child's size is added to
                // the group's running size, so children of size 300 and 200 raise mSize by 500.
                JunkGroup cacheGroup = mJunkGroups.get(1);
                cacheGroup.mChildren.addAll(children);
                for (JunkInfo info : children) {
                    cacheGroup.mSize += info.mSize;
                }
                Message msg = handler.obtainMessage(MSG_SYS_CACHE_FINISH);
                msg.sendToTarget();
            }
        });
        sysCacheScanTask.execute();
    }

    /**
     * Both flags are cleared and both groups are rebuilt with empty child lists; group sizes keep
     * whatever initial value JunkGroup gives them.
     */
    private void resetState() {
        mIsScanning = false;
        mIsSysCacheScanFinish = false;
        // Key 1 holds the cache group, key 0 the process group
        mJunkGroups = new HashMap<Integer, JunkGroup>();
        JunkGroup cacheGroup = new JunkGroup();
        cacheGroup.mName = ContextUtil.getString(R.string.cache_clean);
        cacheGroup.mChildren = new ArrayList<JunkInfo>();

        mJunkGroups.put(1, cacheGroup);
        JunkGroup processGroup = new JunkGroup();
        processGroup.mName = ContextUtil.getString(R.string.process_clean);
        processGroup.mChildren = new ArrayList<JunkInfo>();

        mJunkGroups.put(0, processGroup);
    }

    private void checkScanFinish() {
        if (mIsSysCacheScanFinish) {
            mIsScanning = false;
            stopAnim();
            // Flattens one level: each child is followed by its own children, so A (holding a1 and
            // a2) followed by B becomes A, a1, a2, B. Sizes are not recomputed; only the mSize
            // sums feed the total.
            JunkGroup cacheGroup = mJunkGroups.get(1);
            ArrayList<JunkInfo> children = cacheGroup.mChildren;
            cacheGroup.mChildren = new ArrayList<JunkInfo>();
            for (JunkInfo info : children) {
                cacheGroup.mChildren.add(info);
                if (info.mChildren != null) {
                    cacheGroup.mChildren.addAll(info.mChildren);
                }
            }
            // Sums mSize over both groups. The process group adds whatever its mSize holds, since
            // nothing in this class changes it.
            long size = getTotalSize();
            String totalSize = CleanUtil.formatShortFileSize(this, size);
            mUnnecessaryStorage.setText("Unnecessary data:" + totalSize);
            anim_layout.setVisibility(View.GONE);
            storage_layout.setVisibility(View.VISIBLE);
            // The arc animation starts only once the scan finishes, aiming at the used percentage
            // measured at that moment.
            animateStorageProgress(Integer.parseInt(getPercentageUsedExtMemory()));
        }
    }

    /**
     * Static, so other screens can read the last scan's total. It throws NullPointerException if
     * no StorageActivity has run resetState yet.
     */
    public static long getTotalSize() {
        long size = 0;
        for (JunkGroup group : mJunkGroups.values()) {
            size += group.mSize;
        }
        return size;
    }
}
