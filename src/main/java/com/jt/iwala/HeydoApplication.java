/*
 * Starts the app's shared services once and keeps the account, the clock pair and the unread
 * count, which other classes read through the static instance. onCreate publishes instance, fixes
 * the clock pair and initializes Fresco. It then restores the saved account from JSON, loads the
 * phone, registers the lifecycle tracker and starts the push service with its intent service.
 * setUserInfo, clearLoginState and saveThirdUserAccount all write one private preferences file.
 * The account is also cached in a field, so reads do not touch the disk.
 */
package com.jt.iwala;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.personal.login.ThirdUserAccount;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.push.PushIntentService;

/**
 * The application: the logged-in account (kept in SharedPreferences, so a login survives a restart),
 * the server clock and the unread message count.
 */
public class HeydoApplication extends Application {
    private static final String PREFS_ACCOUNT = "heydo_account";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_THIRD_ACCOUNT = "third_user_account";

    /**
     * Null until onCreate runs, and assigned before any other setup step there.
     */
    public static HeydoApplication instance;

    private UserInfo userInfo;
    private long serverTimestamp;
    private long lastLaunchTime;
    private long unreadCount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The server clock starts at the local clock; a request's timestamp is
        // getServerTimestamp() + (now - getLastLaunchTime()), in seconds.
        lastLaunchTime = System.currentTimeMillis() / 1000;
        serverTimestamp = lastLaunchTime;
        Fresco.initialize(this, null, null, false);
        // When nothing is saved, userInfo stays null here and getUserInfo creates an empty account
        // on first use.
        String saved = getSharedPreferences(PREFS_ACCOUNT, MODE_PRIVATE).getString(KEY_USER_INFO, null);
        if (saved != null) {
            userInfo = new Gson().fromJson(saved, UserInfo.class);
        }
        UserPhoneManager.getInstance().loadPhone(this);
        com.jt.iwala.push.ActivityLifecycleTracker.register(this);
        PushManager.getInstance().initialize(this);
        PushManager.getInstance().registerPushIntentService(this, PushIntentService.class);
    }

    /** The logged-in account; an empty one (uid null) before any login. */
    public UserInfo getUserInfo() {
        // Lazy creation means callers never get null, but the empty account is not written to
        // preferences.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        // The field is updated before the asynchronous apply, so a read right after this call
        // already sees the new account.
        getSharedPreferences(PREFS_ACCOUNT, MODE_PRIVATE).edit()
                .putString(KEY_USER_INFO, new Gson().toJson(userInfo)).apply();
    }

    /** Forgets the saved login; the account stays readable in memory until the next login. */
    public void clearLoginState() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_ACCOUNT, MODE_PRIVATE).edit();
        // One editor removes both keys, so the account and the third-party account are dropped in
        // the same commit.
        editor.remove(KEY_USER_INFO).remove(KEY_THIRD_ACCOUNT).apply();
        UserPhoneManager.getInstance().clearPhone(this);
    }

    /** The third-party account of the last WeChat / QQ / Weibo sign-in. */
    public void saveThirdUserAccount(ThirdUserAccount account) {
        getSharedPreferences(PREFS_ACCOUNT, MODE_PRIVATE).edit()
                .putString(KEY_THIRD_ACCOUNT, new Gson().toJson(account)).apply();
    }

    /** Server time (seconds) at getLastLaunchTime(). */
    public long getServerTimestamp() {
        return serverTimestamp;
    }

    /** Local time (seconds) at which getServerTimestamp() was taken. */
    public long getLastLaunchTime() {
        return lastLaunchTime;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    /** The logged-in user's level, 0 when it is unknown. */
    public int getLiveLevel() {
        // A missing user object counts as unknown, the same as an empty level.
        String level = getUserInfo().getUser() == null ? null : getUserInfo().getUser().getLevel_desc();
        // Empty or non-digit text gives 0: "12" gives 12, while "Lv12" gives 0. A digit string
        // beyond int range still reaches parseInt, which throws NumberFormatException.
        return TextUtils.isEmpty(level) || !TextUtils.isDigitsOnly(level) ? 0 : Integer.parseInt(level);
    }
}
