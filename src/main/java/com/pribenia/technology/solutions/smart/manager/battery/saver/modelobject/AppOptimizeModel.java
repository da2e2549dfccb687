package com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject;

import java.io.Serializable;

/**
 * An app that uses CPU: lists of these travel between the monitor service, the Battery screen and
 * the Optimize screen in the "apps" extra.
 */
public class AppOptimizeModel implements Serializable {
    String packageName;
    int appPid;
    String appcpu;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppPid(int appPid) {
        this.appPid = appPid;
    }

    public String getAppcpu() {
        return appcpu;
    }

    public void setAppcpu(String appcpu) {
        this.appcpu = appcpu;
    }
}
