/*
 * Reads the app's own package info: the version code, the version name and manifest meta-data
 * values, each with a fallback when the package lookup fails.
 */
package com.jt.iwala.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfoUtil {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 signals that the app's own package could not be found.
            return 0;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // null signals that the version name could not be read.
            return null;
        }
    }

    /** A value of the application's meta-data in the manifest, or null. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns a meta-data value parsed as a number back into text, e.g. an
            // Integer 100 becomes "100"; a missing bundle or key gives null.
            return info.metaData == null || info.metaData.get(key) == null ? null : String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
