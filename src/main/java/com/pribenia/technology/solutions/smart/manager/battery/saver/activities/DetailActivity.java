/*
 * Lists the files on external storage whose extension matches the kind given in the intent's "key"
 * extra, and deletes the checked ones when the button is pressed. refresh rebuilds the shared list
 * field from a full recursive walk of the storage tree and gives the list view a new adapter. The
 * delete handler then reads that same field, so checks made in the rows have to be set on these
 * model objects to take effect.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.adapter.DetailAdapter;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.UserDataModel;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the external storage's files of one kind ("vid", "audio", "doc" or "app", the "key" extra)
 * and deletes the checked ones.
 */
public class DetailActivity extends AppCompatActivity {
    /**
     * Replaced rather than cleared on each refresh, and every adapter is built on the instance
     * current at that moment.
     */
    ArrayList<UserDataModel> list = new ArrayList<>();
    ListView mDetailList;
    String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_layout);
        key = getIntent().getStringExtra("key");
        mDetailList = (ListView) findViewById(R.id.detail_list);
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed delete is ignored. The refresh below lists any file that still exists.
                for (UserDataModel model : list) {
                    if (model.isChecked()) {
                        new File(model.getPath()).delete();
                    }
                }
                refresh();
            }
        });
        refresh();
    }

    private void refresh() {
        list = new ArrayList<>();
        // Walks the whole external storage tree on the main thread, so the time this takes grows
        // with the number of files.
        findFiles(Environment.getExternalStorageDirectory(), extensions(key));
        mDetailList.setAdapter(new DetailAdapter(this, list, key));
    }

    private static List<String> extensions(String key) {
        // The key must not be null, because a switch on a null String throws NullPointerException.
        // Any key without a case, "app" included, gets the apk list.
        switch (key) {
            case "vid":
                return Arrays.asList("mp4", "3gp", "mkv", "avi", "webm");
            case "audio":
                return Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac");
            case "doc":
                return Arrays.asList("pdf", "doc", "docx", "txt", "xls", "xlsx", "ppt", "pptx");
            default:
                return Arrays.asList("apk");
        }
    }

    private void findFiles(File directory, List<String> extensions) {
        // listFiles returns null for a directory that cannot be read, and that branch is skipped.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                findFiles(file, extensions);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
                // The size is stored already formatted, and the modification time as decimal epoch
                // milliseconds.
                list.add(new UserDataModel(name, file.getPath(), bytesToHuman(file.length()),
                        String.valueOf(file.lastModified())));
            }
        }
    }

    /**
     * A short readable size with at most one decimal: 512 gives "512 B", 1610612736 "1.5 GB".
     */
    public static String bytesToHuman(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1610612736
        // divided three times gives 1.5 with unit GB. Larger sizes stay in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // The "#.#" pattern drops a trailing zero, so 2048 gives "2 KB". It rounds half-even by
        // default.
        return new DecimalFormat("#.#").format(size) + " " + units[unit];
    }
}
