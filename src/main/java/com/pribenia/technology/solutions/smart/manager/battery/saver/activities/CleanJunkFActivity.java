/*
 * Frees every app's cache as soon as the screen is created, then shows one text view with the size
 * that StorageActivity reports. Cleaning and display happen synchronously in onCreate, with no
 * layout file.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.CleanUtil;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.ContextUtil;

/**
 * The junk cleaner below API 23: frees every app's cache and shows how much the storage scan found.
 */
public class CleanJunkFActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the next line, because freeAllAppsCache gets the package manager
        // from this static context.
        ContextUtil.sApplicationContext = getApplicationContext();
        CleanUtil.freeAllAppsCache();
        TextView cleaned = new TextView(this);
        // The number shown is StorageActivity's static total, not a measure of what this clean
        // freed.
        cleaned.setText(getString(R.string.cleaned,
                CleanUtil.formatShortFileSize(this, StorageActivity.getTotalSize())));
        setContentView(cleaned);
    }
}
