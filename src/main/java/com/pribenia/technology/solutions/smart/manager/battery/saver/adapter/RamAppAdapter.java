/*
 * Lists the running processes that map to installed apps, each with its icon, label and memory
 * use, and lets the user end one from its row. getAllApps fills the static list from
 * ActivityManager's running processes and their per-process memory info, and getCount and getView
 * read that list. The end button kills the row's package, rebuilds the list, redraws it, and
 * rewrites RamActivity's static summary views from the total and available memory helpers. Because
 * list is static, every adapter instance shares it, and each constructor call clears and refills
 * it.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.RamActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RamAppAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Shared by all instances and visible to other classes; getAllApps clears it before refilling,
     * so it holds only the latest scan.
     */
    public static ArrayList<AppModel> list = new ArrayList<AppModel>();

    public RamAppAdapter(Context context) {
        this.context = context;
        getAllApps();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final AppModel appModel = list.get(position);
        ViewHolder holder;
        // Only new rows inflate the layout and look up their views; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.ram_row_layout, parent, false);
            holder.appname =  convertView.findViewById(R.id.appname);
            holder.appicon = convertView.findViewById(R.id.appicon);
            holder.ramusage =  convertView.findViewById(R.id.ramusage);
            holder.btnend =  convertView.findViewById(R.id.btnend);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        holder.appicon.setImageDrawable(appModel.getAppicon());
        holder.appname.setText(appModel.getAppname());
        // getRamusage holds total PSS in kilobytes as a decimal string; integer division by 1024
        // gives whole megabytes, so 2500 KB shows as RAM:2MB.
        int ramused = Integer.parseInt(appModel.getRamusage());
        ramused = (ramused / 1024);
        holder.ramusage.setText("RAM:"+ramused+"MB");
        // The listener is set again on every bind because rows are recycled; it captures this
        // row's appModel, so a reused view ends the app it now shows.
        holder.btnend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // kill the selected process, then refresh the list and the RAM summary
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                am.killBackgroundProcesses(appModel.getPkgname());
                // The list is rebuilt before notifyDataSetChanged, so the redraw and the count
                // below reflect the processes left after the kill.
                getAllApps();
                notifyDataSetChanged();
                RamActivity.txtTotalApps.setText("Background Applications: " + String.valueOf(list.size()));
                RamActivity.ramProgressBar.setProgress(Integer.parseInt(getPercentageUsedRam()));
                RamActivity.txtFreeRam.setText(String.valueOf(getAvailableRam()) + " MB free");
                RamActivity.txtUsedRam.setText("System and Apps: " + String.valueOf(getTotalRamSize() - getAvailableRam())+" MB");
                RamActivity.txtTotalRam.setText("Total: " + getTotalRamSize()+" MB (excluded reserved memory)");
            }
        });
        return convertView;
    }

    /**
     * Percent of RAM in use, returned as a string and parsed back for the progress bar. With 3000
     * MB total and 1200 MB free, busy is 1800, and 180000 / 3000 gives 60; integer math truncates
     * any fraction.
     */
    String getPercentageUsedRam() {
        long busyram = getTotalRamSize() - getAvailableRam();
        return String.valueOf((100 * busyram) / getTotalRamSize());
    }

    /**
     * Total device memory in whole megabytes; 1048576 is 1024 × 1024, and the division drops any
     * partial megabyte.
     */
    long getTotalRamSize() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / 1048576L;
    }

    /**
     * Memory currently available, in whole megabytes, read fresh on each call.
     */
    long getAvailableRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }

    public void getAllApps() {
        list.clear();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        List<ActivityManager.RunningAppProcessInfo> runningTasks = RamActivity.getRunningAppProcessInfo(context);
        // Keyed by pid, so each pid gets one entry and iteration runs in ascending pid order,
        // which sets the row order.
        Map<Integer, String> pidMap = new TreeMap<>();
        for (ActivityManager.RunningAppProcessInfo runningTaskInfo : runningTasks) {
            pidMap.put(runningTaskInfo.pid, runningTaskInfo.processName);
        }
        Collection<Integer> keys = pidMap.keySet();
        for (int key : keys) {
            int pids[] = new int[1];
            pids[0] = key;
            // Memory is queried for one pid at a time with a single-element array, so each result
            // belongs to the pid in pids[0].
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                final PackageManager packageManager = context.getPackageManager();
                try {
                    // The process name is used as the package name. Processes whose name is not an
                    // installed package throw NameNotFoundException, are only logged, and get no
                    // row.
                    final ApplicationInfo app = context.getPackageManager().getApplicationInfo(pidMap.get(pids[0]), 0);
                    Drawable icon = packageManager.getApplicationIcon(app);
                    String name = (String) packageManager.getApplicationLabel(app);
                    list.add(new AppModel(icon, name, String.valueOf(pidMemoryInfo.getTotalPss()), pidMap.get(pids[0])));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches a row's views so recycled rows skip the lookups; it is stored as the row view's tag.
     */
    static class ViewHolder {
        private ImageView appicon;
        private TextView appname;
        private TextView ramusage;
        private Button btnend;
    }
}
