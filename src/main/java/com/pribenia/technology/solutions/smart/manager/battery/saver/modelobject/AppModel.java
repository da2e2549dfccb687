package com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject;

import android.graphics.drawable.Drawable;

/**
 * A running app in the RAM list. ramusage is the process's total PSS in kB, as a decimal string.
 */
public class AppModel {
    Drawable appicon;
    String appname, ramusage, pkgname;

    public AppModel(Drawable appicon, String appname, String ramusage, String pkgname) {
        this.appicon = appicon;
        this.appname = appname;
        this.ramusage = ramusage;
        this.pkgname = pkgname;
    }

    public Drawable getAppicon() {
        return appicon;
    }

    public String getAppname() {
        return appname;
    }

    public String getRamusage() {
        return ramusage;
    }

    public String getPkgname() {
        return pkgname;
    }
}
