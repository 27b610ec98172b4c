/*
 * Deletes ImageUtils.CACHE_DIR under the app's cache directory, including everything inside it.
 */
package com.jt.iwala.util;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's cached pictures (the folder ImageUtils.saveBitmap writes to).
 */
public class AppCleaner {

    public static void clean(Context context) {
        delete(new File(context.getCacheDir(), ImageUtils.CACHE_DIR));
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file or a missing path, so those go straight to delete,
     * and a failed delete is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
