/*
 * Keeps a process-wide singleton with two pieces of state: the IM uid and a started flag. login
 * records the uid, or clears it, and always resets started, so start must follow login before
 * isImLoggedIn can become true. reset and init return the object to signed out. appId and
 * accountType are accepted but not stored.
 */
package com.jt.iwala.core.manager;

import android.content.Context;
import android.text.TextUtils;

/**
 * The live-room layer's session: the account (uid) it signed in with after the IM login, and whether it
 * has been started. The live screens ask it whether the IM user is ready.
 */
public class RoomStateManager {
    /**
     * Created lazily under getInstance's class lock. The fields themselves are read and written
     * without locking.
     */
    private static RoomStateManager instance;
    private String imUser;
    private boolean started;

    public static synchronized RoomStateManager getInstance() {
        if (instance == null) {
            instance = new RoomStateManager();
        }
        return instance;
    }

    /** Sets the room layer up at app start (signed out). */
    public static void init(Context context) {
        getInstance().reset();
    }

    /** Signs the room layer in with the IM account; an empty uid or sig leaves it signed out. */
    public void login(int appId, String accountType, String uid, String sig) {
        // Both uid and sig must be non-empty. For example, login(a, t, "42", "") leaves imUser
        // null, and a later start() keeps started false.
        imUser = TextUtils.isEmpty(uid) || TextUtils.isEmpty(sig) ? null : uid;
        started = false;
    }

    public void start() {
        // Calling start before a successful login, or after reset, leaves started false.
        started = imUser != null;
    }

    public void reset() {
        imUser = null;
        started = false;
    }

    /** The signed-in uid, or null. */
    public String getImUser() {
        return imUser;
    }

    public boolean isImLoggedIn() {
        // True only after a login with a non-empty uid and sig, followed by start, with no reset
        // or new login in between.
        return started && imUser != null;
    }
}
