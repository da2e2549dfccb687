/*
 * Shows the battery level as a bar that counts up, plus a remaining-time text picked from the
 * level. Its buttons open the system power-usage and battery-saver screens, change screen
 * brightness, or hand the app list to OptimizeActivity. onCreate binds the views in initialize and
 * applies the "apps" extra. Each onResume builds a new interstitial ad and calls action, which
 * reads the battery level, starts the Handler animation held in mTimerBattery and attaches every
 * listener. onPause removes that runnable. The static package helpers read the static
 * mPackageManager, so initialize must have run in some instance before they are called.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppOptimizeModel;
import com.natasa.progressviews.LineProgressBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BatteryActivity extends AppCompatActivity {

    Button mBatteryUsage;
    Button mBatteryOptimize;
    LinearLayout mPowerSavingMode;
    LinearLayout mUltraPowerSavingMode;
    TextView mBatteryRemainingTime, mOptimizeAppCount;
    InterstitialAd mInterstitialAd;
    /**
     * Holds the list received under the "apps" extra and is passed on unchanged by the optimize
     * button. It stays empty until an intent carries extras.
     */
    ArrayList<AppOptimizeModel> apppkg = new ArrayList<>();
    private LineProgressBar batteryProgressBar;
    private Handler mHandlerBattery;
    private Runnable mTimerBattery;
    int count = 0;
    /**
     * Holds the value the animation has reached. It is never reset, so after a pause and resume
     * counting continues from where it stopped. Once it has reached the level, later runs only
     * push it past the level without redrawing.
     */
    protected int mProgressBattery = 0;
    /**
     * Stores the application context's package manager in a static field, so it outlives this
     * activity and is shared by the static helpers below.
     */
    static PackageManager mPackageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_layout);
        initialize();
        // onNewIntent reads the intent it is given, so calling it here applies the "apps" extra
        // on first launch as well. Without extras, the count text and the optimize button
        // keep their layout state.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new ad object is made on every resume. action then sets the listener on this instance,
        // and onBackPressed uses whichever instance was created last.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        requestNewInterstitial();
        action();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Any extras bundle is taken to carry the "apps" list. For example, 3 apps gives
            // "Optimising: 3 apps" in red with the button enabled, and 0 apps gives green text
            // with the button disabled.
            apppkg = (ArrayList<AppOptimizeModel>) intent.getSerializableExtra("apps");
            mOptimizeAppCount.setText("Optimising: " + String.valueOf(apppkg.size()) + " apps");
            if (apppkg.size() > 0) {
                mOptimizeAppCount.setTextColor(getResources().getColor(R.color.red));
                mBatteryOptimize.setEnabled(true);
            } else {
                mOptimizeAppCount.setTextColor(getResources().getColor(R.color.green));
                mBatteryOptimize.setEnabled(false);
            }
        }
    }

    /** Opens the system screen where the user grants this app the writing of system settings. */
    private void askForWriteSettings() {
        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void initialize() {
        mHandlerBattery = new Handler();
        mPackageManager = getApplicationContext().getPackageManager();
        mBatteryUsage = (Button) findViewById(R.id.battery_detail);
        mBatteryOptimize = (Button) findViewById(R.id.optimize);
        mPowerSavingMode = (LinearLayout) findViewById(R.id.powersavingmode);
        mUltraPowerSavingMode = (LinearLayout) findViewById(R.id.ultrapowersavingmode);
        mOptimizeAppCount = (TextView) findViewById(R.id.txt_optimise_apps);
        mBatteryRemainingTime = (TextView) findViewById(R.id.txt_battery_remaining_time);
        batteryProgressBar = (LineProgressBar) findViewById(R.id.battery_progress);
        if (batteryProgressBar != null) {
            batteryProgressBar.setRoundEdgeProgress(false);
        }
        batteryProgressBar.setTextSize(getResources().getDimensionPixelSize(R.dimen._20sdp));
        LineProgressBar.mContext = getApplicationContext();
        batteryProgressBar.setProgressColor(getResources().getColor(R.color.green));
        batteryProgressBar.setTextColor(getResources().getColor(R.color.white));
    }

    private void action() {
        remainingTime();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent
        // and subscribes to nothing, so the level is read once per resume.
        Intent batteryStatus = registerReceiver(null, ifilter);
        int level = 0;
        if (batteryStatus != null) {
            // With the default of -1, the animation draws nothing, because its first step of 1
            // already exceeds the target.
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        animateBatteryProgress(level);
        mBatteryUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent powerUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                // resolveActivity returns null when no activity handles the intent, and the click
                // then does nothing instead of failing in startActivity.
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(powerUsageIntent, 0);
                if (resolveInfo != null) {
                    startActivity(powerUsageIntent);
                }
            }
        });

        mPowerSavingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent powerUsageIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(powerUsageIntent, 0);
                try {
                    if (resolveInfo != null) {
                        startActivityForResult(powerUsageIntent, 123);
                    } else {
                        // Writing system settings needs the write-settings grant. A refusal throws
                        // from putInt and sends the user to grant it.
                        Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 50);
                    }
                } catch (SecurityException e) {
                    askForWriteSettings();
                } catch (Exception e) {
                    // Runs when starting the settings screen threw something other than
                    // SecurityException. This call is outside any try, so a failure here
                    // propagates from the click handler.
                    Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 70);
                }
            }
        });

        mUltraPowerSavingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentResolver cResolver = getApplicationContext().getContentResolver();
                // Manual mode is set first so that automatic brightness does not override the
                // brightness of 0. Without the write-settings grant the user is sent to grant it.
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 0);
                } catch (SecurityException e) {
                    askForWriteSettings();
                }
            }
        });

        mBatteryOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extra = new Bundle();
                // The list goes into the bundle under the same "apps" key that onNewIntent reads.
                // finish then removes this screen, so leaving OptimizeActivity does not return
                // here.
                extra.putSerializable("apps", apppkg);
                Intent intent = new Intent(getBaseContext(), OptimizeActivity.class);
                intent.putExtras(extra);
                startActivity(intent);
                finish();
            }
        });

        // Closing the ad first requests the next one for the current ad object, then moves to
        // MainActivity and ends this screen. This is the same exit that onBackPressed takes when
        // no ad is ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                startActivity(new Intent(BatteryActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // isLoaded is false while the ad is still loading or after loading failed. In that case
        // the user goes straight to MainActivity.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the pending posts. The next onResume calls action, which builds and posts a
        // new runnable.
        mHandlerBattery.removeCallbacks(mTimerBattery);
    }

    /**
     * Counts up one step every 50 ms after a 100 ms start. For level 80, that is about 4.1 s. The
     * runnable reposts itself until the counter reaches the target or onPause removes it.
     */
    private void animateBatteryProgress(final int progress) {
        mTimerBattery = new Runnable() {
            @Override
            public void run() {
                // The counter is incremented before both checks. For a target of 3, runs at 100,
                // 150 and 200 ms show 1%, 2% and 3%, and the third run sees 3 < 3 as false and
                // stops posting.
                mProgressBattery++;
                if (mProgressBattery <= progress) {
                    // mHandlerBattery was created on the main thread in initialize, so this run
                    // already executes there and runOnUiThread applies the update at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            batteryProgressBar.setProgress(mProgressBattery);
                            batteryProgressBar.setText(String.valueOf(mProgressBattery) + "%");
                        }
                    });
                }
                if (mProgressBattery < progress) {
                    mHandlerBattery.postDelayed(this, 50);
                }
            }
        };
        mHandlerBattery.postDelayed(mTimerBattery, 100);
    }

    /**
     * Picks a fixed text by 10-point bands of the level. For example, 85 falls in the band above
     * 80 up to 90 and shows "17 h 34 m" in green. Any level of 10 or below, including the default
     * 0 when no battery intent is returned, shows "1 h 21 m" in red.
     */
    void remainingTime() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = registerReceiver(null, ifilter);
        int level = 0;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        if (level > 90) {
            mBatteryRemainingTime.setText("19 h 35 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 80 && level <= 90) {
            mBatteryRemainingTime.setText("17 h 34 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 70 && level <= 80) {
            mBatteryRemainingTime.setText("15 h 25 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 60 && level <= 70) {
            mBatteryRemainingTime.setText("14 h 05 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 50 && level <= 60) {
            mBatteryRemainingTime.setText("12 h 45 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 40 && level <= 50) {
            mBatteryRemainingTime.setText("10 h 13 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 30 && level <= 40) {
            mBatteryRemainingTime.setText("7 h 19 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 20 && level <= 30) {
            mBatteryRemainingTime.setText("5 h 35 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level > 10 && level <= 20) {
            mBatteryRemainingTime.setText("2 h 21 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.green));
        } else if (level <= 10) {
            mBatteryRemainingTime.setText("1 h 21 m");
            mBatteryRemainingTime.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Returns true only when the package has the system or updated-system flag and isSystemApp
     * also confirms its signature. A null name throws IllegalArgumentException, and an unknown
     * package prints the stack trace and yields false.
     */
    public static boolean isAppPreLoaded(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("Package name can not be null");
        }
        try {
            ApplicationInfo app = mPackageManager.getApplicationInfo(packageName, 0);
            final int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
            return app != null && (app.flags & mask) != 0 && isSystemApp(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSystemApp(String packageName) {
        boolean isTrue = false;
        try {
            // Compares the package's first signature with the first signature of the "android"
            // platform package. An unknown package or a target with null signatures leaves the
            // result false.
            PackageInfo targetPkgInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sys = mPackageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if (targetPkgInfo != null && targetPkgInfo.signatures != null && sys.signatures[0].equals(targetPkgInfo.signatures[0])) {
                isTrue = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isTrue;
    }

    /**
     * Uses the context passed in rather than mPackageManager, so it does not depend on initialize
     * having run. getApplicationInfo throwing NameNotFoundException is the only sign that the
     * package is missing.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Runs top once with the arguments -m 150, -d 1 and -n 1, and keeps every output line in
     * order. Any Throwable, including a failure to start the command, is printed, and the lines
     * read so far are returned, possibly none.
     */
    private ArrayList<String> readTopLines() {
        String line = "";
        ArrayList<String> topLines = new ArrayList<>();
        try {
            Process process =
                    Runtime.getRuntime().exec(("top -m 150 "
                            + " -d 1") + " -n 1", null, null);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(
                            process.getInputStream()));
            line = in.readLine();
            while (line != null) {

                topLines.add(line);
                line = in.readLine();
            }
            // The output is read to its end before waitFor, so the child process cannot stall on a
            // full output pipe while this thread waits.
            process.waitFor();
        } catch (Throwable throwable) {
            System.out.println("Unable to fetch cpu data ---\n"
                    + throwable.fillInStackTrace());
        }

        return topLines;
    }


}
