/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the in-memory data that several
 * areas share (users ...). An area's own data stays in its *Handlers file.
 */
package com.jt.iwala.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Store {
    public static final class User {
        public final String uid;
        public String phone;
        public String password;
        public String nickname;
        /** 1 man, 2 woman. */
        public int gender = 1;
        public String logo = "";
        public String area = "";
        public String desc = "";
        public String bloodType = "";
        public String birthDate = "";
        public String occupation = "";
        public String emotional = "";
        public int level = 1;
        public long experience;
        /** Diamonds (the app's 音币): what top-ups buy and calls, pictures and gifts cost. */
        public long diamond;
        /** Tickets received (income), and all tickets ever received. */
        public long ticket;
        public long totalTicket;
        public int pictureCount;

        User(String uid) {
            this.uid = uid;
        }
    }

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** uid -> the uids that user follows. */
    public final Map<String, Set<String>> follows = new ConcurrentHashMap<>();

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);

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

    /** The device {@code guid} is now logged in as {@code user}. */
    public void login(String guid, User user) {
        sessions.put(guid, user.uid);
    }

    public void logout(String guid) {
        sessions.remove(guid);
    }

    /** The user logged in on device {@code guid}, or null. */
    public User userByGuid(String guid) {
        return guid == null ? null : user(sessions.get(guid));
    }

    public int followerCount(String uid) {
        int count = 0;
        for (Set<String> followees : follows.values()) {
            count += followees.contains(uid) ? 1 : 0;
        }
        return count;
    }

    /** The user as the app's UserEntity reads it (JSON field names of the user-info reply). */
    public JsonObject toJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        json.addProperty("phone", user.phone);
        json.addProperty("nickname", user.nickname);
        json.addProperty("gender", user.gender);
        json.addProperty("logo", user.logo);
        json.addProperty("logo_big", user.logo);
        json.addProperty("poster", user.logo);
        json.addProperty("area", user.area);
        json.addProperty("desc", user.desc);
        json.addProperty("blood_type", user.bloodType);
        json.addProperty("birth_date", user.birthDate);
        json.addProperty("occupation", user.occupation);
        json.addProperty("emotional", user.emotional);
        json.addProperty("level_desc", String.valueOf(user.level));
        json.addProperty("experience", user.experience);
        json.addProperty("diamond", user.diamond);
        json.addProperty("ticket", user.ticket);
        json.addProperty("total_ticket", String.valueOf(user.totalTicket));
        Set<String> followees = follows.get(user.uid);
        json.addProperty("followee_count", String.valueOf(followees == null ? 0 : followees.size()));
        json.addProperty("follower_count", String.valueOf(followerCount(user.uid)));
        json.addProperty("picture_count", user.pictureCount);
        return json;
    }
}
