/*
 * Keeps a random per-install id, cached in a static field after the first read, and offers a
 * helper that focuses a view and asks for the soft keyboard. getGuid reads
 * HeydoApplication.instance, so the application object must already exist.
 */
package com.jt.iwala.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jt.iwala.HeydoApplication;

import java.util.UUID;

public class DeviceUtils {
    private static final String PREFS_DEVICE = "heydo_device";
    private static final String KEY_GUID = "guid";
    /**
     * Filled on the first getGuid call. The method is synchronized on the class, so two first
     * calls cannot make two different ids.
     */
    private static String guid;

    /** This install's device id: made once, then kept in SharedPreferences. */
    public static synchronized String getGuid() {
        if (guid == null) {
            SharedPreferences prefs = HeydoApplication.instance.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
            guid = prefs.getString(KEY_GUID, null);
            if (guid == null) {
                // A UUID's 36 characters without the hyphens leave 32 hex characters. apply saves
                // in the background while the cached value is used at once. After the app's data
                // is cleared, a new id is made.
                guid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_GUID, guid).apply();
            }
        }
        return guid;
    }

    public static void showSoftInput(Context context, View view) {
        // The view takes focus first, so the input method has a focused view to attach to.
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
