/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the in-memory data that several
 * areas share (users ...). An area's own data stays in its *Handlers file.
 */
package com.jt.iwala.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Store {
    public static final class User {
        public final String uid;
        public String phone;
        public String password;
        public String nickname;
        /** 1 man, 2 woman. */
        public int gender = 1;
        public String poster, logo_big, area, desc, birth_date, blood_type, occupation, emotional;
        /** Diamond balance (what pictures and calls cost); change it through spendDiamonds / addDiamonds. */
        public long diamond;
        public long experience;
        /** Tickets received (income). */
        public long ticket, total_ticket;
        public final List<String> tags = new CopyOnWriteArrayList<>();
        /** IM user sig: issued at the first login (LoginHandlers), renewed by /user/sig. */
        public String sig;

        User(String uid) {
            this.uid = uid;
        }

        /** The grade that the experience reaches: grade g needs 100 * (g - 1) * g / 2 experience in all. */
        public int level() {
            return levelOf(experience);
        }
    }

    /** A released picture; price 0 is free. Buyers have unlocked it. */
    public static final class Picture {
        public final String id;
        public final String uid;
        public final String url;
        public final int price;
        public final long createdAt;
        public final Set<String> buyers = Collections.synchronizedSet(new LinkedHashSet<String>());

        Picture(String id, String uid, String url, int price) {
            this.id = id;
            this.uid = uid;
            this.url = url;
            this.price = price;
            this.createdAt = System.currentTimeMillis() / 1000;
        }

        /** Whether {@code viewerUid} may see it: free, own, or bought. */
        public boolean openTo(String viewerUid) {
            return price == 0 || uid.equals(viewerUid) || buyers.contains(viewerUid);
        }
    }

    /** Answer of unlock(): done, already open to the buyer, or too few diamonds. */
    public enum Unlock { DONE, ALREADY, NO_MONEY }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);
    private final AtomicLong nextPictureId = new AtomicLong(1);
    /** guid (device id) -> uid of the account logged in on that device. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** uid -> the uids it follows, oldest first. */
    private final Map<String, Set<String>> followees = new LinkedHashMap<>();
    /** "uid>target" -> when uid followed target (seconds). */
    private final Map<String, Long> followedAt = new LinkedHashMap<>();
    /** receiver uid -> (giver uid -> diamonds given). */
    private final Map<String, Map<String, Long>> contributions = new LinkedHashMap<>();
    private final Map<String, Picture> pictures = new LinkedHashMap<>();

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

    /** Every account, oldest first. */
    public synchronized List<User> users() {
        List<User> all = new ArrayList<>(users.values());
        all.sort((a, b) -> Long.compare(Long.parseLong(a.uid), Long.parseLong(b.uid)));
        return all;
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

    /** The user logged in on the device, or null. */
    public User userByGuid(String guid) {
        return guid == null ? null : user(sessions.get(guid));
    }

    public static int levelOf(long experience) {
        int grade = 1;
        while (100L * grade * (grade + 1) / 2 <= experience) {
            grade++;
        }
        return grade;
    }

    /** Experience that {@code grade} starts at. */
    public static long experienceFor(int grade) {
        return 100L * (grade - 1) * grade / 2;
    }

    /** Adds the follow; false when {@code uid} followed {@code target} already or it is the same user. */
    public synchronized boolean follow(String uid, String target) {
        if (uid.equals(target)) {
            return false;
        }
        Set<String> set = followees.get(uid);
        if (set == null) {
            set = new LinkedHashSet<>();
            followees.put(uid, set);
        }
        followedAt.put(uid + ">" + target, System.currentTimeMillis() / 1000);
        return set.add(target);
    }

    /** When {@code uid} followed {@code target} (seconds), 0 if unknown. */
    public synchronized long followedAt(String uid, String target) {
        Long time = followedAt.get(uid + ">" + target);
        return time == null ? 0 : time;
    }

    public synchronized boolean unfollow(String uid, String target) {
        Set<String> set = followees.get(uid);
        return set != null && set.remove(target);
    }

    public synchronized boolean follows(String uid, String target) {
        Set<String> set = followees.get(uid);
        return set != null && set.contains(target);
    }

    /** Users that {@code uid} follows, latest first. */
    public synchronized List<String> followees(String uid) {
        List<String> list = new ArrayList<>();
        Set<String> set = followees.get(uid);
        if (set != null) {
            list.addAll(set);
        }
        Collections.reverse(list);
        return list;
    }

    /** Users that follow {@code uid}. */
    public synchronized List<String> fans(String uid) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : followees.entrySet()) {
            if (e.getValue().contains(uid)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /** Takes {@code amount} diamonds from the user; false (nothing taken) when the balance is lower. */
    public synchronized boolean spendDiamonds(User user, long amount) {
        if (user.diamond < amount) {
            return false;
        }
        user.diamond -= amount;
        return true;
    }

    public synchronized void addDiamonds(User user, long amount) {
        user.diamond += amount;
    }

    /** {@code from} gave {@code amount} diamonds' worth to {@code to} (gifts, calls, pictures): to's tickets and rank. */
    public synchronized void contribute(String from, String to, long amount) {
        Map<String, Long> givers = contributions.get(to);
        if (givers == null) {
            givers = new LinkedHashMap<>();
            contributions.put(to, givers);
        }
        Long old = givers.get(from);
        givers.put(from, (old == null ? 0 : old) + amount);
        User receiver = user(to);
        if (receiver != null) {
            receiver.ticket += amount;
            receiver.total_ticket += amount;
        }
    }

    /** Who gave to {@code uid}, the most first, with their totals. */
    public synchronized List<Map.Entry<String, Long>> contributors(String uid) {
        List<Map.Entry<String, Long>> list = new ArrayList<>();
        Map<String, Long> givers = contributions.get(uid);
        if (givers != null) {
            for (Map.Entry<String, Long> e : givers.entrySet()) {
                list.add(new java.util.AbstractMap.SimpleImmutableEntry<>(e));
            }
        }
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return list;
    }

    public synchronized Picture addPicture(String uid, String url, int price) {
        Picture picture = new Picture(String.valueOf(nextPictureId.getAndIncrement()), uid, url, price);
        pictures.put(picture.id, picture);
        return picture;
    }

    public synchronized Picture picture(String id) {
        return id == null ? null : pictures.get(id);
    }

    /** All pictures, latest first. */
    public synchronized List<Picture> pictures() {
        List<Picture> list = new ArrayList<>(pictures.values());
        Collections.reverse(list);
        return list;
    }

    public synchronized Picture removePicture(String id) {
        return pictures.remove(id);
    }

    /** The user's pictures, latest first. */
    public synchronized List<Picture> picturesOf(String uid) {
        List<Picture> list = new ArrayList<>();
        for (Picture picture : pictures.values()) {
            if (picture.uid.equals(uid)) {
                list.add(0, picture);
            }
        }
        return list;
    }

    /** The buyer pays the picture's price to its owner and may see it from now on. */
    public synchronized Unlock unlock(User buyer, Picture picture) {
        if (picture.openTo(buyer.uid)) {
            return Unlock.ALREADY;
        }
        if (!spendDiamonds(buyer, picture.price)) {
            return Unlock.NO_MONEY;
        }
        picture.buyers.add(buyer.uid);
        contribute(buyer.uid, picture.uid, picture.price);
        return Unlock.DONE;
    }

    /** The user as the app's UserEntity reads it (the fields sit flat; add "status" for a user-info reply). */
    public synchronized JsonObject userJson(User user, User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        json.addProperty("phone", user.phone);
        json.addProperty("nickname", user.nickname);
        // pictures not set yet go out empty (the pages show the image of "" as none)
        String poster = user.poster == null ? "" : user.poster;
        json.addProperty("logo", poster);
        json.addProperty("logo_big", user.logo_big != null ? user.logo_big : poster);
        json.addProperty("poster", poster);
        json.addProperty("gender", user.gender);
        json.addProperty("age", ageOf(user.birth_date));
        json.addProperty("area", user.area);
        json.addProperty("desc", user.desc);
        json.addProperty("birth_date", user.birth_date == null ? "" : user.birth_date);
        json.addProperty("blood_type", user.blood_type);
        json.addProperty("occupation", user.occupation);
        json.addProperty("emotional", user.emotional);
        json.addProperty("level_desc", String.valueOf(user.level()));
        json.addProperty("experience", user.experience);
        json.addProperty("diamond", user.diamond);
        json.addProperty("ticket", user.ticket);
        json.addProperty("total_ticket", String.valueOf(user.total_ticket));
        json.addProperty("follower_count", String.valueOf(fans(user.uid).size()));
        json.addProperty("followee_count", String.valueOf(followees(user.uid).size()));
        json.addProperty("picture_count", picturesOf(user.uid).size());
        if (viewer != null) {
            json.addProperty("is_followed", follows(viewer.uid, user.uid) ? "1" : "0");
        }
        return json;
    }

    /** Whole years since a "yyyy-M-d" birth date; 0 when unset or unreadable. */
    static int ageOf(String birthDate) {
        try {
            String[] part = birthDate.split("-");
            java.time.LocalDate born = java.time.LocalDate.of(Integer.parseInt(part[0]), Integer.parseInt(part[1]),
                    Integer.parseInt(part[2]));
            return java.time.Period.between(born, java.time.LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
