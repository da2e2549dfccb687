/*
 * Registers a package with the Robolectric package manager under the given name, with an
 * ApplicationInfo and a plain-text label, so screens that list apps can find it.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Installs apps on the Robolectric device. */
public class TestApps {

    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label text used when no label resource is set. This is how
        // names such as "Alpha" reach the rows.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
