/*
 * Decides whether a host may start a live. canGoLive first checks the level against a static limit
 * set through setLevelLimit, then asks isForbidden whether the same host was forbidden within the
 * last two hours; either block shows a dialog and returns false. saveForbidTime writes the forbid
 * time and host id to SharedPreferences, and isForbidden mirrors them in static fields that it
 * reloads when stale. All state is static, so every caller in the process shares it.
 */
package com.jt.iwala.live.room;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;

public class LiveForbidManager {

    private static final String PREF_NAME = "room_manage";
    private static final String KEY_TIME = "time";
    private static final String KEY_ID = "id";

    /**
     * -1 marks the cached time as stale; saveForbidTime sets it back to -1 so the next check
     * rereads preferences.
     */
    private static long lastForbiddenTime = -1;
    private static String lastForbiddenId;

    /**
     * Stays 0 until setLevelLimit is called, so until then no non-negative level is blocked by the
     * level check.
     */
    private  static int levelLimit;
    /**
     * One dialog is shared by both messages. It is built again unless its owner is the calling
     * screen (a dialog from AlertDialog.Builder has no owner set), so it never shows on a finished
     * screen's window.
     */
    private static AlertDialog forbidDialog;

    /**
     * The level check runs first; the forbid check, with its own dialog, is reached only when the
     * level is high enough.
     */
    public static boolean canGoLive(Context context, int level, String hostId) {
        if (level < levelLimit) {
            if (forbidDialog == null || forbidDialog.getOwnerActivity() != context) {
                // The message is formatted with the application's getLiveLevel value, not with
                // levelLimit.
                forbidDialog = new AlertDialog.Builder(context).setTitle(R.string.title_live_level_limit).setMessage(context.getString(R.string.content_live_level_limit, HeydoApplication.instance.getLiveLevel())).setPositiveButton(R.string.positive_button_live_level_limit, null).create();
                forbidDialog.setCanceledOnTouchOutside(false);
            } else {
                forbidDialog.setTitle(R.string.title_live_level_limit);
                forbidDialog.setMessage(context.getString(R.string.content_live_level_limit, HeydoApplication.instance.getLiveLevel()));
            }
            forbidDialog.show();
            return false;
        } else if (isForbidden(context, hostId)) {
            return false;
        }
        return true;
    }

    public static boolean isForbidden(Context context, String hostId) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        // Preferences are reread when the cache is stale or belongs to another host; with nothing
        // stored this loads time 0 and id "".
        if(lastForbiddenTime == -1 || lastForbiddenId == null || !lastForbiddenId.equals(hostId)){
            lastForbiddenTime = preferences.getLong(KEY_TIME, 0);
            lastForbiddenId = preferences.getString(KEY_ID, "");
        }
        // 两小时内禁止开播
        if (System.currentTimeMillis() - lastForbiddenTime < 7200000 && lastForbiddenId.equals(hostId)) {
            if (forbidDialog == null || forbidDialog.getOwnerActivity() != context) {
                forbidDialog = new AlertDialog.Builder(context).setTitle(R.string.title_forbid_live).setMessage(R.string.content_forbid_live).setPositiveButton(R.string.positive_button_live_level_limit, null).create();
                forbidDialog.setCanceledOnTouchOutside(false);
            } else {
                forbidDialog.setTitle(R.string.title_forbid_live);
                forbidDialog.setMessage(context.getString(R.string.content_forbid_live));
            }
            forbidDialog.show();
            return true;
        } else if (System.currentTimeMillis() - lastForbiddenTime >= 7200000) {
            // Stored time 0 always lands here, because the elapsed time is the full clock value;
            // clearing empty preferences changes nothing.
            preferences.edit().clear().commit();
        }
        return false;
    }

    public static void saveForbidTime(Context context, String hostId) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the next isForbidden call finds the new record.
        preferences.edit()
                .putLong(KEY_TIME, System.currentTimeMillis())
                .putString(KEY_ID, hostId).commit();
        lastForbiddenTime = -1;
    }


    /**
     * Changes the threshold for every later canGoLive call in the process.
     */
    public static void setLevelLimit(int level) {
        levelLimit = level;
    }
}
