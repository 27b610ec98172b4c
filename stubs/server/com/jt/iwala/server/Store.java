/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the in-memory data that several
 * areas share (users ...). An area's own data stays in its *Handlers file.
 */
package com.jt.iwala.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Store {
    public static final class User {
        public final String uid;
        public String phone;
        public String password;
        public String nickname;
        /** 1 man, 2 woman (0 not set). */
        public int gender;
        public String birthDate;
        /** Head picture URL (the app's poster / logo / logo_big). */
        public String poster;
        /** IM user sig, issued at the first login and renewed by /user/sig. */
        public String sig;

        User(String uid) {
            this.uid = uid;
        }

        /** The user as the app reads it (UserEntity's JSON fields). */
        public JsonObject json() {
            JsonObject json = new JsonObject();
            json.addProperty("uid", uid);
            json.addProperty("phone", phone);
            json.addProperty("nickname", nickname);
            json.addProperty("gender", gender);
            json.addProperty("birth_date", birthDate);
            json.addProperty("poster", poster);
            json.addProperty("logo", poster);
            json.addProperty("logo_big", poster);
            return json;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);
    /** Signed-in account of each device: guid -> uid. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** A new account for {@code phone}, or null when the phone has one already. */
    public synchronized User addUser(String phone, String password) {
        if (userByPhone(phone) != null) {
            return null;
        }
        User user = new User(String.valueOf(nextUid.getAndIncrement()));
        user.phone = phone;
        user.password = password;
        users.put(user.uid, user);
        return user;
    }

    public User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    public User userByPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone != null && user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** The device {@code guid} is now signed in as {@code user} (a login ended well). */
    public void signIn(String guid, User user) {
        sessions.put(guid, user.uid);
    }

    public void signOut(String guid) {
        if (guid != null) {
            sessions.remove(guid);
        }
    }

    /** The account that the device {@code guid} is signed in as, or null. */
    public User caller(String guid) {
        return guid == null ? null : user(sessions.get(guid));
    }
}
