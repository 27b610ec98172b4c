/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the in-memory data that several
 * areas share (users ...). An area's own data stays in its *Handlers file.
 */
package com.jt.iwala.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Store {
    public static final class User {
        public final String uid;
        public String phone;
        public String password;
        public String nickname;
        /** Coins the user can spend (UserEntity "diamond"). */
        public long diamond;
        /** Coins the user has earned (UserEntity "ticket"). */
        public long ticket;

        User(String uid) {
            this.uid = uid;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);
    /** guid (device id) -> uid of the account logged in on that device. */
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

    /** The device {@code guid} is now logged in as {@code user}. */
    public void login(String guid, User user) {
        sessions.put(guid, user.uid);
    }

    /** The account logged in on the device {@code guid}, or null. */
    public User userByGuid(String guid) {
        return guid == null ? null : user(sessions.get(guid));
    }

    /** Moves {@code amount} coins from {@code from}'s balance to {@code to}'s earnings; false if from has too few. */
    public synchronized boolean pay(User from, User to, long amount) {
        if (from.diamond < amount) {
            return false;
        }
        from.diamond -= amount;
        to.ticket += amount;
        return true;
    }
}
