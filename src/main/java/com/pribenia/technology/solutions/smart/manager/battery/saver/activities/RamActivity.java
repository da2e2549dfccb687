/*
 * Lists running app processes with their memory use under a header summarising device RAM, and
 * ends them all on request. onCreate builds the views through initialize and starts
 * AsyncRamProcessLoad, whose background step getAllApps fills arrayList. onPostExecute then wraps
 * that list in RamAdapter, attaches the RamListHeader to the RecyclerView and calls action, which
 * fills the header figures and wires the ad listener and the End all button. action needs
 * mInterstitialAd, which onResume creates just before its own call to action. End all kills each
 * listed package, then a worker thread has the UI thread drop one entry every 500 ms before
 * showing the ad or finishing.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.adapter.RamAdapter;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppModel;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.CleanUtil;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.ContextUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class RamActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    public static TextView txtUsedRam, txtFreeRam, txtTotalRam, txtTotalApps;
    public static ArcProgress ramProgressBar;
    public AVLoadingIndicatorView mLoading;
    LinearLayout mRamAnimLayout;
    String TAG = "SmartManager";
    /**
     * Filled on the background thread by getAllApps, then handed to RamAdapter; the End all
     * animation reads its size to know when it is empty.
     */
    ArrayList<AppModel> arrayList = new ArrayList<>();
    private RamAdapter mRamAdapter;
    private RamListHeader mHeaderViewRam;
    Button btn_EndAllApps;
    RecyclerViewHeader header;
    InterstitialAd mInterstitialAd;
    // Set by the post that finds the list empty, so End all's worker stops after that post.
    volatile boolean mEndAllDone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ram_layout);
        initialize();

        // getAllApps queries memory info once per process, so it runs off the UI thread; nothing
        // is shown until onPostExecute.
        new AsyncRamProcessLoad().execute();




    }
    private class AsyncRamProcessLoad extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(Void... voids) {
            getAllApps();


            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after getAllApps returns; the adapter is created only here,
            // which is what the End all button's null check waits for.
            mRamAdapter = new RamAdapter(RamActivity.this, arrayList);
            // mHeaderViewRam was built in initialize; it goes into the RecyclerViewHeader and is
            // attached before the adapter is set.
            header.addView(mHeaderViewRam);
            header.attachTo(recyclerView);
            recyclerView.setAdapter(mRamAdapter);
            action();
            // Hides the loading animation once the list and header are in place.
            mRamAnimLayout.setVisibility(View.GONE);
        }

    }

    private void initialize() {
        // Keeps the application context in a static field of ContextUtil, so it outlives this
        // activity.
        ContextUtil.sApplicationContext = this.getApplicationContext();
        header=(RecyclerViewHeader)findViewById(R.id.header);
        recyclerView = (RecyclerView) findViewById(R.id.junk_list);
        recyclerView.setItemAnimator(new SlideInUpAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The header is inflated against recyclerView only for layout params; it is attached later
        // in onPostExecute.
        mHeaderViewRam = new RamListHeader(this, recyclerView);
        mRamAnimLayout=(LinearLayout)findViewById(R.id.ramanimLayout);
        mLoading=(AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView);
        btn_EndAllApps= (Button)findViewById(R.id.btn_end_allApps);

    }

    /**
     * Re-reads live memory figures each call; setAdListener and setOnClickListener replace earlier
     * listeners, so repeated calls do not stack handlers.
     */
    public void action() {
        mHeaderViewRam.ramProgressBar.setTextSize(getResources().getDimensionPixelSize(R.dimen._25sdp));
        mHeaderViewRam.txtTotalApps.setText("Background Applications: "+String.valueOf(arrayList.size()));
        // getPercentageUsedRam returns a whole number as text, parsed back to int for the arc.
        mHeaderViewRam.ramProgressBar.setProgress(Integer.parseInt(getPercentageUsedRam()));
        mHeaderViewRam.txtFreeRam.setText(DetailActivity.bytesToHuman(getAvailableRam()) +" free");
        // Used is total minus available, e.g. total 4 GB and 1.5 GB free shows 2.5 GB.
        mHeaderViewRam.txtUsedRam.setText("System and Apps: "+DetailActivity.bytesToHuman(getTotalRamSize() - getAvailableRam()));
        mHeaderViewRam.txtTotalRam.setText("Total: "+DetailActivity.bytesToHuman(getTotalRamSize())+ "(excluded reserved memory)");
        // Closing the ad loads the next one and ends the activity, so both the back and End all
        // paths finish after the ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                finish();
            }
        });
            btn_EndAllApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Until onPostExecute has made the adapter, the loader is still filling arrayList.
                    if (mRamAdapter == null) {
                        return;
                    }
                    // Every package is killed up front; the list entries are removed afterwards,
                    // one by one, only as an animation.
                    for (AppModel info : arrayList) {

                        CleanUtil.killAppProcesses(info.getPkgname());
                    }
                    // An empty list means nothing to end: only a toast, with no worker thread, no
                    // ad and no finish.
                    if(arrayList.size()==0){
                        Toast.makeText(RamActivity.this, "RamActivity Optimized!",  Toast.LENGTH_SHORT).show();
                    }else{
                        // Created inside the click handler on the UI thread, so posted runnables
                        // run on the UI thread.
                        final Handler handler = new Handler();
                        // Removes one list entry every 500 ms on the UI thread until the list is empty
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Posts one step every 500 ms until a UI-side post sets
                                // mEndAllDone. With three entries, posts near 0.5, 1.0 and 1.5 s
                                // remove them, the one near 2.0 s finds the list empty and sets
                                // the flag, and any post still queued skips both branches.
                                while (!mEndAllDone) {
                                    try {
                                        Thread.sleep(500);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the first post that finds the list empty
                                                // takes the finish path.
                                                if (arrayList.size() != 0) {
                                                    // Always takes the first entry, then refreshes the
                                                    // count through RamListHeader's static text view.
                                                    mRamAdapter.remove(0);
                                                    RamListHeader.txtTotalApps.setText("Background Applications: "+String.valueOf(arrayList.size()));

                                                } else if (!mEndAllDone) {
                                                    // Set before action and finish so later queued posts
                                                    // do nothing.
                                                    mEndAllDone = true;
                                                    // Refreshes the header figures now that the
                                                    // processes have been killed.
                                                    action();

                                                    Toast.makeText(RamActivity.this, "RamActivity Optimized!",  Toast.LENGTH_SHORT).show();
                                                    // A loaded ad finishes the activity through
                                                    // onAdClosed; without one the activity finishes
                                                    // here.
                                                    if (mInterstitialAd.isLoaded()) {
                                                        mInterstitialAd.show();
                                                    }else{
                                                        Thread.interrupted();
                                                        finish();

                                                    }
                                                }

                                            }
                                        });
                                    } catch (Exception e) {

                                    }
                                }
                                if (arrayList.size() < 1) {
                                    Thread.interrupted();

                                }

                            }
                        }).start();
                    }

                }
            });

        }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh ad object on every resume; the action call below registers the close listener on
        // this new object.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        requestNewInterstitial();
        action();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()

                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // A loaded ad is shown instead of going back; its onAdClosed then finishes the activity.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }else{
            super.onBackPressed();
        }
    }

    public String getPercentageUsedRam() {
        // Integer percent of used RAM, multiplied before dividing to keep precision in long
        // arithmetic: total 4000 MB with 1000 MB available gives 3000 * 100 / 4000 = 75.
        long busyram = getTotalRamSize() - getAvailableRam();
        return String.valueOf(busyram * 100 / getTotalRamSize());
    }

    /**
     * Each call queries ActivityManager afresh, so successive calls in action may see slightly
     * different figures.
     */
    long getTotalRamSize() {
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    long getAvailableRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Builds one AppModel per running process whose name resolves to an installed package; names
     * that are not a package name raise NameNotFoundException and are skipped.
     */
    public void getAllApps() {

        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Log.i(TAG, " memoryInfo.availMem " + memoryInfo.availMem + "\n");
        Log.i(TAG, " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
        Log.i(TAG, " memoryInfo.threshold " + memoryInfo.threshold + "\n");
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = RamActivity.getRunningAppProcessInfo(this);
        // TreeMap orders entries by pid ascending and keeps the last name when a pid repeats.
        Map<Integer, String> pidMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            pidMap.put(Integer.valueOf(runningAppProcessInfo.pid), runningAppProcessInfo.processName);
        }
        Collection<Integer> keys = pidMap.keySet();

        for (int pid : keys) {
            // One pid per call, so memoryInfoArray holds a single entry.
            int[] pids = new int[1];
            pids[0] = pid;
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                Log.i(TAG, String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0])));
                Log.i(TAG, " pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n");
                Log.i(TAG, " pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n");
                Log.i(TAG, " pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n");
                Context context = getApplicationContext();
                PackageManager packageManager = context.getPackageManager();

                ApplicationInfo applicationInformation = null;
                try {
                    applicationInformation = getPackageManager().getApplicationInfo(pidMap.get(pids[0]), 0);
                    Drawable appicon = packageManager.getApplicationIcon(applicationInformation);
                    String appname = (String) packageManager.getApplicationLabel(applicationInformation);

                    // Stores icon, label, total PSS as text and the process name as package name,
                    // which End all later passes to killAppProcesses.
                    arrayList.add(new AppModel(appicon, appname, String.valueOf(pidMemoryInfo.getTotalPss()), pidMap.get(pids[0])));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * From API 22 the list comes from the AndroidProcesses library and is converted into
     * RunningAppProcessInfo; older releases ask ActivityManager directly.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfo(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processInfos;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
            processInfos = new ArrayList<>();
            for (AndroidAppProcess process : processes) {
                // Only name, pid and uid are filled and the package list is null; getAllApps reads
                // only name and pid.
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(process.name, process.pid, null);
                info.uid = process.uid;
                processInfos.add(info);
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            processInfos = am.getRunningAppProcesses();
        }
        return processInfos;

    }
}
