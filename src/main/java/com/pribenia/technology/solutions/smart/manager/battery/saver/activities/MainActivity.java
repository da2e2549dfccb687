/*
 * Sets up the home screen. On every creation it starts the battery-drain service, wires four
 * buttons to their tool screens and fills the discover list from resource arrays, expanding every
 * group. discoverGroups joins parallel arrays by index, and an int array says which group each
 * child belongs to. Two static helpers read the total and available bytes of external storage
 * through StatFs.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.discover.AnimatedExpandableListView;
import com.pribenia.technology.solutions.smart.manager.battery.saver.discover.Child;
import com.pribenia.technology.solutions.smart.manager.battery.saver.discover.ExpandableInAdapter;
import com.pribenia.technology.solutions.smart.manager.battery.saver.discover.Group;
import com.pribenia.technology.solutions.smart.manager.battery.saver.services.BatteryDrainAppsService;

import java.util.ArrayList;

/**
 * The home screen: a button per tool screen above the discover list. It starts the battery-drain
 * monitor.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        // This runs on every onCreate, rotation included. A service that is already running gets
        // another onStartCommand rather than a second instance.
        startService(new Intent(this, BatteryDrainAppsService.class));
        openOnClick(R.id.btn_battery, BatteryActivity.class);
        openOnClick(R.id.btn_ram, RamActivity.class);
        openOnClick(R.id.btn_storage, StorageActivity.class);
        openOnClick(R.id.btn_security, SecurityActivity.class);

        AnimatedExpandableListView discoverList = (AnimatedExpandableListView) findViewById(R.id.discover_list);
        discoverList.setAdapter(new ExpandableInAdapter(this, discoverGroups()));
        // Expands each group after setAdapter so the list opens fully expanded. The count comes
        // from the adapter just set.
        for (int i = 0; i < discoverList.getExpandableListAdapter().getGroupCount(); i++) {
            discoverList.expandGroup(i);
        }
    }

    private void openOnClick(int buttonId, final Class<?> activity) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is needed here because inside the listener this refers to the
                // listener.
                startActivity(new Intent(MainActivity.this, activity));
            }
        });
    }

    /**
     * Builds the discover groups from the string arrays; each child names its group's index.
     */
    private ArrayList<Group> discoverGroups() {
        // Group arrays are read at the same index i and child arrays at index c, so each set must
        // have equal lengths, and childGroups must be at least as long as childPackages. For
        // example, childGroups {0, 0, 1} puts children 0 and 1 under group 0 and child 2 under
        // group 1. A child whose index matches no group is dropped.
        Resources res = getResources();
        String[] packages = res.getStringArray(R.array.discover_group_packages);
        String[] names = res.getStringArray(R.array.discover_group_names);
        String[] descriptions = res.getStringArray(R.array.discover_group_descriptions);
        int[] childGroups = res.getIntArray(R.array.discover_child_groups);
        String[] childPackages = res.getStringArray(R.array.discover_child_packages);
        String[] childNames = res.getStringArray(R.array.discover_child_names);
        String[] childDescriptions = res.getStringArray(R.array.discover_child_descriptions);
        ArrayList<Group> groups = new ArrayList<>();
        for (int i = 0; i < packages.length; i++) {
            ArrayList<Child> children = new ArrayList<>();
            // Every child is scanned once per group, so within a group children keep the order of
            // the child arrays.
            for (int c = 0; c < childPackages.length; c++) {
                if (childGroups[c] == i) {
                    children.add(new Child(childPackages[c], R.drawable.discover_icon, childNames[c], childDescriptions[c]));
                }
            }
            groups.add(new Group(packages[i], R.drawable.discover_banner, R.drawable.discover_icon, names[i], descriptions[i], children));
        }
        return groups;
    }

    public static long getTotalExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Block count times block size gives bytes. The long getters keep large volumes from
        // overflowing int.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts only the blocks available to apps, which can be fewer than the free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
