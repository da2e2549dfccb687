/*
 * Listener for a junk scan, with hooks for its start, for single JunkInfo results, and for the
 * final list.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.callback;

import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.JunkInfo;

import java.util.ArrayList;

public interface IScanCallback {
    void onBegin();

    void onProgress(JunkInfo junkInfo);

    void onFinish(ArrayList<JunkInfo> arrayList);
}
