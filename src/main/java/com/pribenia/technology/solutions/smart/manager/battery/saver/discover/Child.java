/*
 * Holds the data for one child row of the expandable app list; ExpandableInAdapter reads it to
 * fill the name, description and icon, and to launch the app by package.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.discover;

public class Child {
    /**
     * A drawable resource id that the adapter resolves, not an image.
     */
    int icon;
    String appname, decr, pkg;

    /**
     * The package comes first here, unlike the field order.
     */
    public Child(String pkag, int icon, String appname, String decr) {
        this.icon = icon;
        this.appname = appname;
        this.decr = decr;
        this.pkg=pkag;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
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
