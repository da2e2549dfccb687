/*
 * Holds the data for one header row of the expandable app list: package, banner and icon resource
 * ids, name, description, and the Child rows shown under it. ExpandableInAdapter reads the fields
 * to build the header view and uses items for the child count and the child rows.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.discover;

import java.util.ArrayList;
import java.util.List;

public class Group {
    int icon;
    int banner;
    String appname, decr, pkg;
    /**
     * Public so the adapter can read it directly. The five-argument constructor keeps this empty
     * list. The six-argument one stores the caller's list by reference, so later changes to that
     * list show here.
     */
    public List<Child> items = new ArrayList<Child>();

    public Group(String pkag, int banner, int icon, String appname, String decr) {
        this.banner = banner;
        this.icon = icon;
        this.appname = appname;
        this.decr = decr;
        this.pkg=pkag;
    }

    public Group(String pkag,int banner, int icon, String appname, String decr, ArrayList<Child> childs) {
        this.banner=banner;
        this.icon=icon;
        this.appname=appname;
        this.decr=decr;
        this.items=childs;
        this.pkg=pkag;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public int getBanner() {
        return banner;
    }

    public void setBanner(int banner) {
        this.banner = banner;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getDecr() {
        return decr;
    }

    public void setDecr(String decr) {
        this.decr = decr;
    }
}
