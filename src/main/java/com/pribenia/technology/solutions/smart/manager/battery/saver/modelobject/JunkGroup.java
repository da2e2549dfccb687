package com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject;

import java.util.ArrayList;

/**
 * A named group of junk items with their summed size in bytes.
 */
public class JunkGroup {
    public String mName;
    public long mSize;
    public ArrayList<JunkInfo> mChildren;
}
