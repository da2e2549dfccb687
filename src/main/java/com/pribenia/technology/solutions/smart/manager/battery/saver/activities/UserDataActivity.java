/*
 * Shows four buttons, each opening DetailActivity with a fixed "key" extra that chooses which file
 * extensions it lists.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;

/**
 * Lets the user pick a kind of user file; DetailActivity lists the files of that kind.
 */
public class UserDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userdata_layout);
        openOnClick(R.id.btn_videos, "vid");
        openOnClick(R.id.btn_audio, "audio");
        openOnClick(R.id.btn_documents, "doc");
        openOnClick(R.id.btn_apk, "app");
    }

    private void openOnClick(int buttonId, final String key) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each key has to match DetailActivity's switch. "vid", "audio" and "doc" have
                // cases there, while "app" falls through to the default apk list.
                startActivity(new Intent(getBaseContext(), DetailActivity.class).putExtra("key", key));
            }
        });
    }
}
