/*
 * Feeds a RecyclerView from the static AppModel list, showing each app's icon, name and memory
 * use. Tapping a row's end button asks ActivityManager to kill that package's background
 * processes, drops the row, and rewrites RamListHeader's static views with the new app count and
 * RAM figures read fresh from ActivityManager. All RAM figures here are whole MiB, truncated.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.DetailActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.RamListHeader;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppModel;

import java.util.ArrayList;
import java.util.List;

public class RamAdapter extends RecyclerView.Adapter<RamAdapter.ViewHolder> {
    private Context mContext;
    private List<String> mDataSet;
    /**
     * Static and replaced by each constructor, so every instance shares the list passed to the
     * last one built.
     */
    public static ArrayList<AppModel> list = new ArrayList<AppModel>();

    public RamAdapter(Context context, ArrayList<AppModel> list) {
        mContext = context;
        RamAdapter.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View convertView = inflater.inflate(R.layout.ram_row_layout, parent,
                false);

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AppModel appModel = list.get(position);

        holder.appicon.setImageDrawable(appModel.getAppicon());
        holder.appname.setText(appModel.getAppname());
        // getRamusage must be a numeric string, otherwise Long.valueOf throws
        // NumberFormatException. It is treated as KiB, so "2048" becomes 2048 × 1024 = 2097152
        // bytes before formatting. The CPU figure is fixed text.
        long ramused = Long.valueOf(appModel.getRamusage());
        holder.ramusage.setText("RAM:" + DetailActivity.bytesToHuman(ramused * 1024) + ", CPU : 0.00%");
        holder.btnend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ActivityManager am = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);

                // This call needs the KILL_BACKGROUND_PROCESSES permission; the row is removed
                // whether or not the process actually ends.
                am.killBackgroundProcesses(appModel.getPkgname());
                remove(position);
                // The full refresh rebinds every row, so the position each click listener captures
                // matches the shortened list again.
                notifyDataSetChanged();
                // The header's views are reached through static fields of RamListHeader, so the
                // click updates whichever header those fields currently hold.
                RamListHeader.txtTotalApps.setText("Background Applications: " + String.valueOf(list.size()));
                RamListHeader.ramProgressBar.setProgress(Integer.parseInt(getPercentageUsedRam()));
                RamListHeader.txtFreeRam.setText(String.valueOf(getAvailableRam()) + " MB free");
                RamListHeader.txtUsedRam.setText("System and Apps: " + String.valueOf(getTotalRamSize() - getAvailableRam()) + " MB");
                RamListHeader.txtTotalRam.setText("Total: " + getTotalRamSize() + " MB (excluded reserved memory)");

            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView appname, ramusage;
        private ImageView appicon;
        private Button btnend;

        public ViewHolder(View convertView) {
            super(convertView);
            appname = (TextView) convertView.findViewById(R.id.appname);
            appicon = (ImageView) convertView.findViewById(R.id.appicon);
            ramusage = (TextView) convertView.findViewById(R.id.ramusage);
            btnend = (Button) convertView.findViewById(R.id.btnend);

        }
    }

    public void remove(int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Truncated integer percent: 4096 MiB total with 1024 available gives 3072 × 100 / 4096 = 75.
     * A total under 1 MiB makes the divisor 0 and throws ArithmeticException.
     */
    private String getPercentageUsedRam() {
        long busyram = getTotalRamSize() - getAvailableRam();
        long usedPercent = (busyram * 100) / (getTotalRamSize());
        return String.valueOf(usedPercent);

    }

    private long getTotalRamSize() {
        ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // 0x100000 equals 1048576, so totalMem bytes become whole MiB, matching the divisor in
        // getAvailableRam.
        long totalMemory = memInfo.totalMem / 0x100000L;

        return totalMemory;

    }

    /**
     * Queries ActivityManager afresh on each call, so the free and used values shown after one
     * click come from separate reads.
     */
    long getAvailableRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }

}
