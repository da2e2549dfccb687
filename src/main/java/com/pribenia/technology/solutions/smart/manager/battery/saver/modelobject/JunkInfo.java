package com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject;

import java.util.ArrayList;

/**
 * One item found by a junk scan: an app's label, its package and its size in bytes. mChildren may
 * be null.
 */
public class JunkInfo {
    public String mName;
    public String mPackageName;
    public long mSize;
    public ArrayList<JunkInfo> mChildren;
}
