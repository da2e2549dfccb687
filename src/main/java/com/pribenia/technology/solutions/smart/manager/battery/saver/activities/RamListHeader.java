/*
 * Inflates the RAM summary layout into a RelativeLayout and publishes its text views and arc
 * progress through fields, most of them static, for RamActivity to update. Each construction
 * overwrites the static fields with the newest header's views, so class-level references such as
 * RamListHeader.txtTotalApps point at the last header built.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;

public class RamListHeader extends RelativeLayout {
    public static ArcProgress ramProgressBar;
    public static TextView txtUsedRam, txtFreeRam, txtTotalRam, txtTotalApps;
    public TextView mProgress, mSize;
    private Context mContext;

    public RamListHeader(Context context, ViewGroup listView) {
        super(context);
        this.mContext = context;
        // Inflated without attaching to listView, then added to this layout so the findViewById
        // calls below find its children.
        View header = LayoutInflater.from(mContext).inflate(R.layout.ram_header, listView, false);
        addView(header);
        txtUsedRam = (TextView) findViewById(R.id.txtsysapps);
        txtFreeRam = (TextView) findViewById(R.id.txtfreeram);
        txtTotalRam = (TextView) findViewById(R.id.txttotalram);
        txtTotalApps = (TextView) findViewById(R.id.totalapps);
        ramProgressBar = (ArcProgress) findViewById(R.id.ram_progress);
    }
}
