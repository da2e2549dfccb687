package com.pribenia.technology.solutions.smart.manager.battery.saver.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;

/**
 * Started as the accessibility settings open: tells the user to turn this app's service on there,
 * then stops itself.
 */
public class AccessibilityGuideService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, R.string.accessibility_guide, Toast.LENGTH_LONG).show();
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
