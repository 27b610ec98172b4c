/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the live rooms' endpoints (gift
 * catalogue, sending a gift, joining / leaving / closing a room, its members page by page, the room's contribution
 * list) and the close friends list. Users, follows and diamond balances are in the shared Store; the rooms and the
 * gift catalogue are kept here.
 * The app has no broadcasting side: a test opens a room with openRoom().
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.server.ApiServer.ApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveHandlers implements ApiServer.Area {
    /** Error code of a gift the sender cannot pay. */
    static final int NO_MONEY = 10002;
    /** Members the join names: the first page (the member heads ask for the next ones). */
    static final int MEMBER_PAGE = 20;

    /** A gift of the catalogue; animation_type 1 plays a big overlay (car 47, plane 48, rocket 49). */
    public static final class Gift {
        public final String id, name, logo;
        public final int price, ticket, animation_type;
        public final boolean is_flower;

        Gift(String id, String name, int price, int ticket, int animationType, boolean flower) {
            this.id = id;
            this.name = name;
            this.logo = "/gift/" + id + ".png";
            this.price = price;
            this.ticket = ticket;
            this.animation_type = animationType;
            this.is_flower = flower;
        }
    }

    /** A live room: its host, IM group, audience, who gave what in it, who may not enter. */
    public static final class Room {
        public final int id;
        public final String hostUid, chatId, sysInfo;
        public volatile boolean open = true;
        public final Set<String> members = Collections.synchronizedSet(new LinkedHashSet<String>());
        public final Set<String> forbidden = Collections.synchronizedSet(new LinkedHashSet<String>());
        public final Map<String, Long> given = new LinkedHashMap<>();

        Room(int id, String hostUid, String sysInfo) {
            this.id = id;
            this.hostUid = hostUid;
            this.chatId = "live_" + id;
            this.sysInfo = sysInfo;
        }

        public synchronized long given(String uid) {
            Long amount = given.get(uid);
            return amount == null ? 0 : amount;
        }
    }

    private final List<Gift> gifts = new CopyOnWriteArrayList<>();
    private final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger nextRoomId = new AtomicInteger(1);
    private ApiServer server;

    public LiveHandlers() {
        gifts.add(new Gift("1", "棒棒糖", 1, 1, 0, false));
        gifts.add(new Gift("2", "么么哒", 5, 5, 0, false));
        gifts.add(new Gift("3", "鲜花", 1, 1, 0, true));
        gifts.add(new Gift("47", "宾利", 500, 500, 1, false));
        gifts.add(new Gift("48", "大灰机", 1000, 1000, 1, false));
        gifts.add(new Gift("49", "宇宙飞船", 2000, 2000, 1, false));
    }

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.GIFT_LIST, this::giftList);
        server.route(ApiUrls.SEND_GIFT_URL, this::sendGift);
        server.route(ApiUrls.LIVE_ROOM_JOIN, this::join);
        server.route(ApiUrls.LIVE_ROOM_MEMBERS, this::members);
        server.route(ApiUrls.LEAVE_ROOM, this::leave);
        server.route(ApiUrls.CLOSE_ROOM, this::close);
        server.route(ApiUrls.ROOM_CONTRIBUTE, this::roomContributors);
        server.route(ApiUrls.INTIMATE_LIST, this::intimates);
    }

    /** The host starts a live: a new open room. */
    public Room openRoom(Store.User host, String sysInfo) {
        Room room = new Room(nextRoomId.getAndIncrement(), host.uid, sysInfo);
        rooms.put(room.id, room);
        return room;
    }

    public Room room(int id) {
        return rooms.get(id);
    }

    private Store.User caller(ApiServer.Request r) {
        Store.User user = server.store.userByGuid(r.require(ParamKeys.GUID));
        if (user == null) {
            throw new ApiException("请先登录");
        }
        return user;
    }

    private Room room(ApiServer.Request r) {
        Room room = rooms.get(number(r.require(ParamKeys.ROOM_ID)));
        if (room == null) {
            throw new ApiException("直播间不存在");
        }
        return room;
    }

    private JsonObject giftList(ApiServer.Request r) {
        r.require(ParamKeys.GUID);
        JsonObject json = ApiServer.success();
        JsonArray data = new com.google.gson.Gson().toJsonTree(gifts).getAsJsonArray();
        // each logo is an address of this server (its own host and port), which answers a placeholder picture
        for (int i = 0; i < data.size(); i++) {
            data.get(i).getAsJsonObject().addProperty("logo", "http://127.0.0.1:" + server.port() + gifts.get(i).logo);
        }
        json.add("data", data);
        return json;
    }

    /** Pays count gifts to target_uid: the sender's diamonds drop, the target's tickets (and the room's list) grow. */
    private JsonObject sendGift(ApiServer.Request r) {
        Store.User sender = caller(r);
        Gift gift = null;
        for (Gift g : gifts) {
            if (g.id.equals(r.require(ParamKeys.PARAM_GID))) {
                gift = g;
            }
        }
        if (gift == null) {
            throw new ApiException("礼物不存在");
        }
        Store.User target = server.store.user(r.require(ParamKeys.PARAM_TARGET));
        if (target == null) {
            throw new ApiException("用户不存在");
        }
        if (target.uid.equals(sender.uid)) {
            throw new ApiException("不能给自己送礼物");
        }
        int count = r.get(ParamKeys.PARAM_CNT) == null ? 1 : number(r.get(ParamKeys.PARAM_CNT));
        if (count < 1) {
            throw new ApiException("参数错误: " + count);
        }
        if (!server.store.spendDiamonds(sender, (long) gift.price * count)) {
            JsonObject failed = ApiServer.failed("error", "钻石不足");
            failed.addProperty("errcode", NO_MONEY);
            return failed;
        }
        long tickets = (long) gift.ticket * count;
        server.store.contribute(sender.uid, target.uid, tickets);
        Room room = r.get(ParamKeys.ROOM_ID) == null ? null : rooms.get(number(r.get(ParamKeys.ROOM_ID)));
        if (room != null && room.hostUid.equals(target.uid)) {
            synchronized (room) {
                room.given.put(sender.uid, room.given(sender.uid) + tickets);
            }
        }
        JsonObject json = ApiServer.success();
        json.addProperty("diamond", sender.diamond);
        return json;
    }

    /** Enters an open room (not one's own, not when forbidden there): its notice and the first page of who is in it. */
    private JsonObject join(ApiServer.Request r) {
        Store.User user = caller(r);
        Room room = room(r);
        if (!room.open) {
            throw new ApiException("直播已结束");
        }
        if (room.hostUid.equals(user.uid)) {
            throw new ApiException("不能进入自己的直播间");
        }
        if (room.forbidden.contains(user.uid)) {
            throw new ApiException("你已被禁止进入该直播间");
        }
        JsonArray data = new JsonArray();
        synchronized (room.members) {
            List<String> others = others(room, user);
            for (String uid : others.subList(0, Math.min(MEMBER_PAGE, others.size()))) {
                data.add(server.store.userJson(server.store.user(uid), user));
            }
            room.members.add(user.uid);
        }
        JsonObject json = ApiServer.success();
        json.addProperty("sys_info", room.sysInfo);
        json.add("data", data);
        return json;
    }

    /** Page N of the room's members but the caller, in the order the join names its first page. */
    private JsonObject members(ApiServer.Request r) {
        Store.User user = caller(r);
        JsonArray data = new JsonArray();
        for (String uid : page(others(room(r), user), r)) {
            data.add(server.store.userJson(server.store.user(uid), user));
        }
        return ApiServer.success(data);
    }

    private static List<String> others(Room room, Store.User user) {
        List<String> others;
        synchronized (room.members) {
            others = new ArrayList<>(room.members);
        }
        others.remove(user.uid);
        return others;
    }

    private JsonObject leave(ApiServer.Request r) {
        Store.User user = caller(r);
        room(r).members.remove(user.uid);
        return ApiServer.success();
    }

    private JsonObject close(ApiServer.Request r) {
        Store.User user = caller(r);
        Room room = room(r);
        if (!room.hostUid.equals(user.uid)) {
            throw new ApiException("只有主播可以关闭直播间");
        }
        room.open = false;
        room.members.clear();
        return ApiServer.success();
    }

    /** Who gave the most in the room, one page. */
    private JsonObject roomContributors(ApiServer.Request r) {
        Store.User viewer = caller(r);
        Room room = room(r);
        List<Map.Entry<String, Long>> givers;
        synchronized (room) {
            givers = new ArrayList<>(room.given.entrySet());
        }
        givers.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonArray data = new JsonArray();
        for (Map.Entry<String, Long> e : page(givers, r)) {
            JsonObject row = new JsonObject();
            row.addProperty("room_contribute_ticket", e.getValue());
            row.add("user", server.store.userJson(server.store.user(e.getKey()), viewer));
            data.add(row);
        }
        return ApiServer.success(data);
    }

    /** Close friends of uid: the users uid follows who follow uid back. */
    private JsonObject intimates(ApiServer.Request r) {
        Store.User viewer = caller(r);
        String uid = r.require(ParamKeys.UID);
        List<String> friends = new ArrayList<>();
        for (String followee : server.store.followees(uid)) {
            if (server.store.follows(followee, uid)) {
                friends.add(followee);
            }
        }
        JsonArray data = new JsonArray();
        for (String friend : page(friends, r)) {
            data.add(server.store.userJson(server.store.user(friend), viewer));
        }
        return ApiServer.success(data);
    }

    private static <T> List<T> page(List<T> all, ApiServer.Request r) {
        int page = number(r.require(ParamKeys.PAGE));
        int count = number(r.require(ParamKeys.PAGE_COUNT));
        if (page < 1 || count < 1) {
            throw new ApiException("分页参数错误");
        }
        int from = (int) Math.min((long) (page - 1) * count, all.size());
        return all.subList(from, Math.min(from + count, all.size()));
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiException("参数错误: " + value);
        }
    }
}
