/*
 * Runs as a started service that, once a minute on a background handler thread, runs top, matches
 * its lines to running user-app processes and posts a notification when any such app shows at
 * least 1% CPU. onCreate starts the thread and marks "servicerunning" in the "settings"
 * preferences, onStartCommand arms the repeating sample, and onDestroy clears the flags and quits
 * the thread. Each sample fills apppkg, which the notification hands to OptimizeActivity as the
 * "apps" extra. Package-manager checks drop processes that are platform-signed system apps or that
 * are not installed packages.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.OptimizeActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppOptimizeModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Started service that samples top every 60 seconds and posts a notification listing user apps
 * that used at least 1% CPU. The lists apppkg and topLines are reused and rebuilt on each sample.
 */
public class BatteryDrainAppsService extends Service {


    int Counter=0;
    int count=0;
    SharedPreferences preferences;

    String WeeklyText ;
    ArrayList<AppOptimizeModel> apppkg = new ArrayList<>();
    ArrayList<String> topLines = new ArrayList<>();
    Notification mNotification;
    NotificationManager manager;
    PackageManager mPackageManager;
    // Samples run on this thread, so that top never blocks the main thread.
    HandlerThread mSamplingThread = new HandlerThread("BatteryDrainApps");
    Handler handler;


    @Override
    public void onCreate() {
        super.onCreate();
        mPackageManager = getApplicationContext().getPackageManager();
        mSamplingThread.start();
        // getLooper needs the thread to be started, which the line above does, so Runnables posted
        // to handler run on the sampling thread rather than the main thread.
        handler = new Handler(mSamplingThread.getLooper());
        manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // "servicerunning" stays true from here until onDestroy writes false, and commit writes it
        // to disk before returning.
        preferences = getSharedPreferences("settings",MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean("servicerunning",true);
        editor.commit();

    }

    // Every minute, reads per-process CPU usage from top and notifies about busy user apps
    private void HandleStart() {

        // A later start replaces the pending sample, so one loop runs at a time. The first sample
        // runs 60 seconds after start.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                apppkg.clear();
                topLines.clear();

               // Swaps in a fresh list read from top, and blocks this thread until top exits.
               topLines= readTopLines();

                // Holds the split tokens of the matched top line, and starts as a single empty
                // token, which contains no "%".
                String NumberAppCpu[] = {""};

                List<ActivityManager.RunningAppProcessInfo> appProcesses = AndroidProcesses.getRunningAppProcessInfo(getBaseContext());

                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

                    // A true result means the app is system-flagged and platform-signed, so such
                    // processes are skipped.
                    if (!isAppPreLoaded(appProcess.processName)) {



                         if (isAppInstalled(getBaseContext(), appProcess.processName)) {


                        // The chained ifs act as one AND, so the own package, systemui,
                        // system_server and any name containing com.google or com.android are all
                        // skipped.
                        if(!(appProcess.processName.equals(getPackageName())))
                        if(!(appProcess.processName.equals("com.android.systemui")))
                        if(!(appProcess.processName.equals("system_server")))
                        if(!appProcess.processName.contains("com.google"))
                        if(!(appProcess.processName.contains("com.android")))
                        {
                            int i;
                          for(i=0; i<topLines.size(); i++){
                               // This is a substring match, and the first top line containing the
                               // process name is the one taken.
                               if( topLines.get(i).contains(appProcess.processName))
                              {
                             Log.e("Output "+i,topLines.get(i));
                                  // Splitting on single spaces leaves empty tokens between padded
                                  // columns; only the token with "%" matters below.
                                  NumberAppCpu =topLines.get(i).split(" ");

                               break;
                              }

                          }

                            for (i=0 ; i< NumberAppCpu.length; i++)
                            {

                                // For example, a line "1234 0 5% S 30 ... com.example.app" gives
                                // the token "5%", which is trimmed to "5" and parsed to 5; that
                                // passes the >= 1 test, so the app is recorded with cpu "5".
                                if(NumberAppCpu[i].contains("%"))
                                {
                                    NumberAppCpu[i] = NumberAppCpu[i].replace("%","").trim();


                                    if (Integer.parseInt(NumberAppCpu[i]) >= 1)
                                    {
                                        count = count + 1;

                                        AppOptimizeModel file = new AppOptimizeModel();
                                        file.setPackageName(appProcess.processName);
                                        // The stored value is the process uid, even though the
                                        // setter is named for a pid.
                                        file.setAppPid(appProcess.uid);

                                        file.setAppcpu(NumberAppCpu[i]);


                                        apppkg.add(file);
                                    }
                                System.out.println("cpu utilization  " + appProcess.processName + NumberAppCpu[i]);
                            }

                            }


                        }
                        }
                        }
                }

            // Re-posting this same Runnable before notifying keeps the loop going, and the next
            // sample starts 60 s after this one ends, so the period grows by the time top takes.
            handler.postDelayed(this,60000);
            // "checkbox" defaults to true when absent, but onDestroy writes false, so after the
            // service has been destroyed no notification is posted until something stores true
            // again.
            if (apppkg.size()>0 && preferences.getBoolean("checkbox",true)) {
                        for (int i = 0; i < apppkg.size(); i++) {
                            Log.d("notification", apppkg.get(i).getPackageName());
                        }

                        showBusyAppsNotification();


                    }



            }
        },60000);

    }



    public boolean isAppPreLoaded(String packageName) {
        boolean isSystemPackage = false;
        if (packageName == null) {
            throw new IllegalArgumentException("Package name can not be null");
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0) ;
            // Only system or updated-system apps go on to the signature check, and a
            // NameNotFoundException yields false.
            if (applicationInfo != null && ((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)) {
                isSystemPackage = isSystemApp(packageName);
                if (isSystemPackage) return isSystemPackage;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isSystemApp(String packageName) {
        PackageInfo targetPkgInfo = null;

        try {

            targetPkgInfo = mPackageManager.getPackageInfo( packageName, PackageManager.GET_SIGNATURES);

            PackageInfo sys = mPackageManager.getPackageInfo( "android", PackageManager.GET_SIGNATURES);
            // Platform-signed here means the app's first signature equals the first signature of
            // the "android" package.
            return targetPkgInfo != null && targetPkgInfo.signatures != null && sys.signatures[0].equals(targetPkgInfo.signatures[0]);

        } catch (PackageManager.NameNotFoundException e) {

        }

        return false;


    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            // This succeeds only when the name is an installed package, so a process name such as
            // "pkg:remote" throws and counts as not installed.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Runs top once (-n 1) with a 1-second delay and at most 150 processes. Returns every output
     * line, headers included. On failure it returns whatever was read, possibly nothing. Blocks
     * the sampling thread until top exits.
     */
    private ArrayList<String> readTopLines() {
        ArrayList<String> topLines =  new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec("top -m 150  -d 1 -n 1", null, null);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line="";
                // All output is read before waitFor, so top never stalls writing to a full pipe.
                line = bufferedReader.readLine();
                while (line != null) {

                    topLines.add(line);

                    line = bufferedReader.readLine();

                }

            process.waitFor();
            bufferedReader.close();
            process.destroy();
        } catch (Throwable t) {
            System.out.println("Unable to fetch cpu data ---\n" + t.fillInStackTrace());
        }
        return topLines;
    }





    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("nOTIFICATION SERVICE", "BatteryDrainAppsService.onStartCommand() -> startId=" + startId);
        // Each start command re-arms the loop and the intent is never read, so a sticky restart
        // with a null intent behaves the same.
        HandleStart();
       return START_STICKY;
    }


    @Override
    public void onDestroy() {

        // Writing "servicerunning" false tells readers of "settings" that the service has stopped.
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean("servicerunning",false);
        editor.putBoolean("checkbox",false);
        editor.commit();
        // Quitting drops the pending sample, so sampling ends with the service.
        mSamplingThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts id 11 with a full-screen PendingIntent (request code 0, FLAG_UPDATE_CURRENT) carrying
     * apppkg under "app", and its second setContentText replaces the first text with WeeklyText.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(getBaseContext(), OptimizeActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        builder.setContentInfo("");
        builder.setAutoCancel(false);
        builder.setContentTitle("Application consume power");
        builder.setContentText("Please close app to increase battery life!!!");

        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(intent);

        Bundle bundle = new Bundle();
        bundle.putSerializable("apps", apppkg);
        Intent resultIntent = new Intent();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setClass(this, OptimizeActivity.class);
        resultIntent.putExtra("app", bundle);
        PendingIntent resultPendingIntent = PendingIntent.getActivity( this,0,  resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentText(WeeklyText)
                .setFullScreenIntent(resultPendingIntent, true);
        builder.setNumber(100);





        mNotification = builder.build();

        manager.notify(11, mNotification);
    }
    /**
     * Posts id 12, which opens OptimizeActivity with apppkg as the "apps" extra.
     * FLAG_UPDATE_CURRENT with request code 1 makes a matching PendingIntent that already exists
     * take the newest extras.
     */
    private void showBusyAppsNotification() {
        Intent notificationIntent = new Intent(getBaseContext(), OptimizeActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);

        Bundle bundle = new Bundle();
        bundle.putSerializable("apps", apppkg);
        notificationIntent.putExtras(bundle);
        PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        builder.setContentInfo("");
        builder.setAutoCancel(true);
        builder.setTicker( "Alert!");

        builder.setContentTitle("Application consume power");
        builder.setContentText("Please close app to increase battery life!!!");
        builder.setSmallIcon(R.drawable.batteryalert);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher));

            builder.setContentIntent(intent);



        builder.setOngoing(false);
        mNotification = builder.build();


        try {
            // Cancelling first removes the previous alert so the new one is posted afresh, and a
            // failure here is only logged.
            manager.cancel(12);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        manager.notify(12, mNotification);
    }

    /**
     * Posts a notification with id 1337 and makes the service foreground under that same id, so
     * one notification stands for both.
     */
    private void startNotification()
    {

        Intent notificationIntent = new Intent(this.getApplicationContext(), OptimizeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("apps", apppkg);
        notificationIntent.putExtras(bundle);

        PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0,
                notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getBaseContext());

        Notification notification = builder.setContentTitle("Application consume power")
                .setTicker(  "Alert!").setContentText("Please close app to increase battery life!!!")
                .setSmallIcon(R.drawable.batteryalert).setContentIntent(intent).getNotification();

        manager.notify(1337, notification);

        // Attach the notification to the foreground service
        startForeground(1337, notification);
    }

}
