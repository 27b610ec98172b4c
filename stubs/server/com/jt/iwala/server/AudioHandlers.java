/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: paid voice calls. A host opens an
 * order ("挂单": price a minute, voice intro, up to 5 private pictures, at most one paid, kept last); the voice list
 * pages through the open orders; a call goes join -> answer -> per-minute charge + heartbeats -> hang up, which
 * settles the unpaid minutes; a paid private picture is unlocked with the guest's coins. Coins move between the
 * shared Store's balances (diamond: to spend, ticket: earned). The order id is also the call's channel id.
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AudioHandlers implements ApiServer.Area {
    /** The prices an order may ask, coins a minute (0 = free). */
    static final int[] ORDER_PRICES = {0, 10, 20, 50, 100};
    static final int MAX_PICTURES = 5;
    /** Room states as the voice list shows them. */
    static final int ROOM_FREE = 1;
    static final int ROOM_TALKING = 2;
    static final int ROOM_RINGING = 3;
    /** join replies: the room is in a call / being called / not open. */
    static final int JOIN_TALKING = 10002;
    static final int JOIN_RINGING = 10003;
    static final int JOIN_CLOSED = 10004;
    /** A call whose peer has not reported for this long is ended by the next heartbeat. */
    static final long HEARTBEAT_TIMEOUT_MS = 90_000;

    public static final class Picture {
        public final String url;
        public final int price;

        public Picture(String url, int price) {
            this.url = url;
            this.price = price;
        }
    }

    public static final class Call {
        public final String guestUid;
        /** When the host answered (ms), 0 while ringing. */
        public long startMs;
        public int paidMinutes;
        public int spent;
        final Map<String, Long> reports = new ConcurrentHashMap<>();
        public final Set<String> unlocked = Collections.synchronizedSet(new HashSet<String>());

        public Call(String guestUid) {
            this.guestUid = guestUid;
        }
    }

    public static final class Order {
        public final String id;
        public final String hostUid;
        public int price;
        public String recordUrl;
        public int duration;
        public boolean open;
        public long openTime;
        public Call call;
        /** The settlement of the last call, answered to the side that leaves after the other. */
        JsonObject lastEnd;

        Order(String id, String hostUid) {
            this.id = id;
            this.hostUid = hostUid;
        }
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, List<Picture>> pictures = new ConcurrentHashMap<>();
    private final AtomicLong nextOrderId = new AtomicLong(1);
    private final AtomicLong clock = new AtomicLong();
    /** The banner header of the voice list ({image, advType, advInfo}); none unless set. */
    public final List<JsonObject> banners = new CopyOnWriteArrayList<>();
    private ApiServer server;

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.AUDIO_LIST, this::list);
        server.route(ApiUrls.AUDIO_LAST_INFO, this::lastInfo);
        server.route(ApiUrls.ORDER_PRICE_URL, this::prices);
        server.route(ApiUrls.CREATE_ORDER, this::createOrder);
        server.route(ApiUrls.CANCEL_ORDER, this::cancelOrder);
        server.route(ApiUrls.UPDATE_ORDER_PRICE, this::updatePrice);
        server.route(ApiUrls.UPDATE_ORDER_RECORD, this::updateRecord);
        server.route(ApiUrls.UPLOAD_INFO_URL, this::uploadInfo);
        server.route(ApiUrls.PRIVATE_PICTURE_LIST, this::pictureList);
        server.route(ApiUrls.ADD_PRIVATE_PICTURE, r -> addPicture(r, false));
        server.route(ApiUrls.UPDATE_PRIVATE_PICTURE, r -> replacePicture(r, false));
        server.route(ApiUrls.DELETE_PRIVATE_PICTURE, this::deletePicture);
        server.route(ApiUrls.SIGNAL_LOGIN_URL, this::signalLogin);
        server.route(ApiUrls.JOIN_ROOM_URL, this::join);
        server.route(ApiUrls.callStartUrl, this::roomDetail);
        server.route(ApiUrls.answerUrl, this::answer);
        server.route(ApiUrls.joinUrl, this::cancelCall);
        server.route(ApiUrls.heartbeatUrl, this::heartbeat);
        server.route(ApiUrls.balanceUrl, this::charge);
        server.route(ApiUrls.hangUpUrl, this::hangUp);
        server.route(ApiUrls.callEndUrl, this::hangUp);
        server.route(ApiUrls.unlockUrl, this::unlock);
        server.route(ApiUrls.addPictureUrl, r -> addPicture(r, true));
        server.route(ApiUrls.replacePictureUrl, r -> replacePicture(r, true));
    }

    public Iterable<Order> orders() {
        return orders.values();
    }

    /** The order of host {@code uid}, or null. */
    public Order orderOf(String uid) {
        for (Order order : orders.values()) {
            if (order.hostUid.equals(uid)) {
                return order;
            }
        }
        return null;
    }

    /** The private pictures of host {@code uid} (paid one last). */
    public List<Picture> picturesOf(String uid) {
        return pictures.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
    }

    private Store.User me(ApiServer.Request r) {
        Store.User user = server.store.userByGuid(r.require(ParamKeys.DEVICE_ID));
        if (user == null) {
            throw new ApiServer.ApiException("请先登录");
        }
        return user;
    }

    private Order myOrder(ApiServer.Request r, Store.User me) {
        Order order = orders.get(r.require(ParamKeys.ORDER_ID));
        if (order == null || !order.hostUid.equals(me.uid)) {
            throw new ApiServer.ApiException("挂单不存在");
        }
        return order;
    }

    private static int price(ApiServer.Request r) {
        try {
            int price = Integer.parseInt(r.require(ParamKeys.PRICE));
            for (int allowed : ORDER_PRICES) {
                if (allowed == price) {
                    return price;
                }
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new ApiServer.ApiException("价格不正确");
    }

    private static int intParam(ApiServer.Request r, String key) {
        try {
            return Integer.parseInt(r.require(key));
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiException("参数不正确: " + key);
        }
    }

    private JsonObject userJson(Store.User user) {
        return server.store.userJson(user, null);
    }

    /** {@code from} pays {@code amount} to {@code to}; false (nothing paid) when from has too few diamonds. */
    private boolean pay(Store.User from, Store.User to, long amount) {
        if (!server.store.spendDiamonds(from, amount)) {
            return false;
        }
        server.store.contribute(from.uid, to.uid, amount);
        return true;
    }

    private static int roomStatus(Order order) {
        Call call = order.call;
        return call == null ? ROOM_FREE : call.startMs == 0 ? ROOM_RINGING : ROOM_TALKING;
    }

    private JsonObject roomJson(Order order) {
        JsonObject room = new JsonObject();
        room.addProperty("id", order.id);
        room.addProperty("user_id", order.hostUid);
        room.addProperty("status", roomStatus(order));
        room.addProperty("now_price", order.price);
        room.addProperty("listen_url", order.recordUrl);
        return room;
    }

    private JsonArray picturesJson(String uid) {
        JsonArray array = new JsonArray();
        for (Picture picture : picturesOf(uid)) {
            JsonObject json = new JsonObject();
            json.addProperty("price", picture.price);
            json.addProperty("picture_url", picture.url);
            array.add(json);
        }
        return array;
    }

    // ---- the voice list and the host's order

    private JsonObject list(ApiServer.Request r) {
        int page = r.get(ParamKeys.PAGE) == null ? 1 : intParam(r, ParamKeys.PAGE);
        int size = r.get(ParamKeys.PAGE_SIZE) == null ? 20 : intParam(r, ParamKeys.PAGE_SIZE);
        List<Order> open = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.open) {
                open.add(order);
            }
        }
        // newest first
        open.sort((a, b) -> Long.compare(b.openTime, a.openTime));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < open.size() && i < page * size; i++) {
            Order order = open.get(i);
            JsonObject item = new JsonObject();
            item.add("user", userJson(server.store.user(order.hostUid)));
            item.add("audioroom", roomJson(order));
            JsonObject userRoom = new JsonObject();
            userRoom.addProperty("id", order.id);
            userRoom.addProperty("user_id", order.hostUid);
            userRoom.addProperty("listen_url", order.recordUrl);
            userRoom.addProperty("url_duration", order.duration);
            userRoom.addProperty("now_price", order.price);
            item.add("userroom", userRoom);
            item.add("personal_tags", new JsonArray());
            item.addProperty("time_stamp", order.openTime);
            data.add(item);
        }
        JsonObject json = ApiServer.success();
        json.add("data", data);
        JsonArray bannerArray = new JsonArray();
        for (JsonObject banner : banners) {
            bannerArray.add(banner);
        }
        json.add("banners", bannerArray);
        return json;
    }

    private JsonObject lastInfo(ApiServer.Request r) {
        me(r);
        Order order = orderOf(r.require(ParamKeys.UID));
        JsonObject json = ApiServer.success();
        JsonObject data = new JsonObject();
        if (order != null) {
            data.addProperty("id", order.id);
            data.addProperty("room_id", order.id);
            data.addProperty("user_id", order.hostUid);
            data.addProperty("listen_url", order.recordUrl);
            data.addProperty("price", order.price);
            data.addProperty("now_price", order.price);
        }
        json.addProperty("is_open", order != null && order.open);
        json.add("data", data);
        return json;
    }

    private JsonObject prices(ApiServer.Request r) {
        JsonArray data = new JsonArray();
        for (int price : ORDER_PRICES) {
            JsonObject item = new JsonObject();
            item.addProperty("desc", price == 0 ? "免费" : price + "金币/分钟");
            item.addProperty("price", price);
            data.add(item);
        }
        return ApiServer.success(data);
    }

    private JsonObject createOrder(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = openOrder(me.uid, price(r), r.require(ParamKeys.RECORD_URL));
        JsonObject json = ApiServer.success();
        json.addProperty("order_id", order.id);
        return json;
    }

    /** Opens (or reopens) the order of host {@code uid}: newest in the voice list. */
    public synchronized Order openOrder(String uid, int price, String recordUrl) {
        Order order = orderOf(uid);
        if (order == null) {
            order = new Order(String.valueOf(nextOrderId.getAndIncrement()), uid);
            orders.put(order.id, order);
        }
        order.price = price;
        order.recordUrl = recordUrl;
        order.open = true;
        // strictly increasing, so the list order is stable within a second
        order.openTime = clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() / 1000));
        return order;
    }

    private JsonObject cancelOrder(ApiServer.Request r) {
        myOrder(r, me(r)).open = false;
        return ApiServer.success();
    }

    private JsonObject updatePrice(ApiServer.Request r) {
        Order order = myOrder(r, me(r));
        order.price = price(r);
        return ApiServer.success();
    }

    private JsonObject updateRecord(ApiServer.Request r) {
        Order order = myOrder(r, me(r));
        order.recordUrl = r.require(ParamKeys.RECORD_URL);
        if (r.get(ParamKeys.DURATION) != null) {
            order.duration = intParam(r, ParamKeys.DURATION);
        }
        return ApiServer.success();
    }

    /** Where the recorder uploads the voice intro (the upload stand-in needs a non-empty sign). */
    private JsonObject uploadInfo(ApiServer.Request r) {
        Store.User me = me(r);
        JsonObject json = ApiServer.success();
        json.addProperty("bucket", "audio");
        json.addProperty("cospath", "/" + me.uid + "/");
        json.addProperty("sign", UUID.randomUUID().toString());
        return json;
    }

    // ---- private pictures

    private JsonObject pictureList(ApiServer.Request r) {
        JsonObject json = ApiServer.success();
        json.add("data", picturesJson(me(r).uid));
        return json;
    }

    /** During a call (inCall) only the host of the call may change its pictures. */
    private void checkHostInCall(Store.User me, boolean inCall) {
        Order order = orderOf(me.uid);
        if (inCall && (order == null || order.call == null)) {
            throw new ApiServer.ApiException("不在通话中");
        }
    }

    private JsonObject addPicture(ApiServer.Request r, boolean inCall) {
        Store.User me = me(r);
        checkHostInCall(me, inCall);
        Picture picture = new Picture(r.require(ParamKeys.PICTURE_URL), intParam(r, ParamKeys.PRICE));
        List<Picture> list = picturesOf(me.uid);
        synchronized (list) {
            if (list.size() >= MAX_PICTURES) {
                throw new ApiServer.ApiException("最多" + MAX_PICTURES + "张图片");
            }
            boolean hasPaid = !list.isEmpty() && list.get(list.size() - 1).price > 0;
            if (picture.price > 0 && hasPaid) {
                throw new ApiServer.ApiException("只能有一张付费图片");
            }
            list.add(hasPaid ? list.size() - 1 : list.size(), picture);
        }
        return ApiServer.success();
    }

    /** position: 0-based index of the picture replaced. */
    private JsonObject replacePicture(ApiServer.Request r, boolean inCall) {
        Store.User me = me(r);
        checkHostInCall(me, inCall);
        Picture picture = new Picture(r.require(ParamKeys.PICTURE_URL), intParam(r, ParamKeys.PRICE));
        int index = intParam(r, "position");
        List<Picture> list = picturesOf(me.uid);
        synchronized (list) {
            if (index < 0 || index >= list.size()) {
                throw new ApiServer.ApiException("图片不存在");
            }
            if (picture.price > 0 != list.get(index).price > 0) {
                throw new ApiServer.ApiException("只能换成同类图片");
            }
            list.set(index, picture);
        }
        return ApiServer.success();
    }

    /** position: 1-based. */
    private JsonObject deletePicture(ApiServer.Request r) {
        List<Picture> list = picturesOf(me(r).uid);
        int index = intParam(r, "position") - 1;
        synchronized (list) {
            if (index < 0 || index >= list.size()) {
                throw new ApiServer.ApiException("图片不存在");
            }
            list.remove(index);
        }
        return ApiServer.success();
    }

    // ---- calls

    private JsonObject signalLogin(ApiServer.Request r) {
        me(r);
        JsonObject json = ApiServer.success();
        json.addProperty("sigkey", UUID.randomUUID().toString());
        return json;
    }

    /** target_uid: the room (order) id; the caller starts a call, the host joins its ringing call. */
    private JsonObject join(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = orders.get(r.require(ParamKeys.TARGET_UID));
        JsonObject json = ApiServer.success();
        synchronized (this) {
            if (order == null || (!order.open && order.call == null)) {
                json.addProperty("room_status", JOIN_CLOSED);
                return json;
            }
            if (order.hostUid.equals(me.uid)) {
                if (order.call == null) {
                    json.addProperty("room_status", JOIN_CLOSED);
                    return json;
                }
            } else if (order.call != null) {
                json.addProperty("room_status", order.call.startMs == 0 ? JOIN_RINGING : JOIN_TALKING);
                return json;
            } else {
                order.call = new Call(me.uid);
            }
        }
        json.addProperty("channelKey", UUID.randomUUID().toString());
        json.addProperty("channel_id", order.id);
        return json;
    }

    private JsonObject roomDetail(ApiServer.Request r) {
        me(r);
        Order order = orders.get(r.require(ParamKeys.ROOM_ID));
        if (order == null) {
            throw new ApiServer.ApiException("房间不存在");
        }
        JsonObject json = ApiServer.success();
        json.add("audioroom", roomJson(order));
        json.add("private_picture", picturesJson(order.hostUid));
        json.add("user", userJson(server.store.user(order.hostUid)));
        return json;
    }

    private JsonObject answer(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = orderOf(me.uid);
        Call call = order == null ? null : order.call;
        if (call == null || !call.guestUid.equals(r.require(ParamKeys.GUEST_ID_KEY))) {
            throw new ApiServer.ApiException("呼叫已结束");
        }
        if (call.startMs == 0) {
            call.startMs = System.currentTimeMillis();
        }
        return ApiServer.success();
    }

    /** A call cancelled or refused before it was answered: nothing is charged. */
    private JsonObject cancelCall(ApiServer.Request r) {
        me(r);
        Order order = orderOf(r.require(ParamKeys.HOST_ID_KEY));
        String guest = r.require(ParamKeys.GUEST_ID_KEY);
        if (order != null) {
            synchronized (this) {
                if (order.call != null && order.call.startMs == 0 && order.call.guestUid.equals(guest)) {
                    order.call = null;
                }
            }
        }
        return ApiServer.success();
    }

    /** The call in room_id that {@code me} takes part in, or null. */
    private Call callOf(Order order, Store.User me) {
        Call call = order == null ? null : order.call;
        if (call == null || !(call.guestUid.equals(me.uid) || order.hostUid.equals(me.uid))) {
            return null;
        }
        return call;
    }

    private static JsonObject heartbeatFailure(int errcode) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "fail");
        json.addProperty("errcode", errcode);
        return json;
    }

    /** 3002: the call is over; 3003: the peer stopped reporting, the call is ended now. */
    private JsonObject heartbeat(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = orders.get(r.require(ParamKeys.ROOM_ID));
        Call call = callOf(order, me);
        if (call == null || call.startMs == 0) {
            return heartbeatFailure(3002);
        }
        long now = System.currentTimeMillis();
        call.reports.put(me.uid, now);
        String peer = me.uid.equals(call.guestUid) ? order.hostUid : call.guestUid;
        long peerLast = call.reports.containsKey(peer) ? call.reports.get(peer) : call.startMs;
        if (now - peerLast > HEARTBEAT_TIMEOUT_MS) {
            settle(order);
            return heartbeatFailure(3003);
        }
        return ApiServer.success();
    }

    /**
     * The guest pays the next minute. status_code 0: paid; 1: paid, the balance is below one more minute; 2: paid,
     * below three more minutes; 3: the minute can't be paid, the call is ended and settled.
     */
    private JsonObject charge(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = orders.get(r.require(ParamKeys.ROOM_ID));
        Call call = callOf(order, me);
        if (call == null || call.startMs == 0 || !call.guestUid.equals(me.uid)) {
            throw new ApiServer.ApiException("不在通话中");
        }
        JsonObject json = ApiServer.success();
        int price = order.price;
        int code = 0;
        if (price > 0) {
            if (pay(me, server.store.user(order.hostUid), price)) {
                call.paidMinutes++;
                call.spent += price;
                code = me.diamond < price ? 1 : me.diamond < 3 * price ? 2 : 0;
            } else {
                settle(order);
                code = 3;
            }
        } else {
            call.paidMinutes++;
        }
        json.addProperty("status_code", code);
        json.addProperty("diamond", me.diamond);
        return json;
    }

    /** Ends the call of the order: the started minutes not paid yet are paid (as far as the balance goes). */
    private synchronized JsonObject settle(Order order) {
        Call call = order.call;
        if (call == null) {
            return order.lastEnd;
        }
        order.call = null;
        long seconds = call.startMs == 0 ? 0 : (System.currentTimeMillis() - call.startMs) / 1000;
        int minutes = call.startMs == 0 ? 0 : (int) Math.max(1, (seconds + 59) / 60);
        Store.User guest = server.store.user(call.guestUid);
        Store.User host = server.store.user(order.hostUid);
        long due = Math.max(0, minutes - call.paidMinutes) * (long) order.price;
        long paid = Math.min(due, guest.diamond);
        pay(guest, host, paid);
        long total = call.spent + paid;
        JsonObject end = new JsonObject();
        end.addProperty("seconds", seconds);
        end.addProperty("spend", call.spent);
        end.addProperty("price", paid);
        end.addProperty("user_exp", minutes * 10 + total);
        end.addProperty("join_exp", minutes * 10);
        end.addProperty("spend_exp", total);
        end.addProperty("new_id", order.id);
        order.lastEnd = end;
        return end;
    }

    /** Hang-up and leave: the first side settles the call, the other gets the same settlement. */
    private JsonObject hangUp(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = orders.get(r.require(ParamKeys.ROOM_ID));
        if (order == null || !(order.hostUid.equals(me.uid) || callOf(order, me) != null || order.lastEnd != null)) {
            throw new ApiServer.ApiException("通话不存在");
        }
        JsonObject end = callOf(order, me) != null ? settle(order) : order.lastEnd;
        if (end == null) {
            throw new ApiServer.ApiException("通话不存在");
        }
        JsonObject json = ApiServer.success();
        for (Map.Entry<String, com.google.gson.JsonElement> e : end.entrySet()) {
            json.add(e.getKey(), e.getValue());
        }
        return json;
    }

    /** position: 1-based index in the host's pictures; the guest pays a paid picture once. error 10002: too few coins. */
    private JsonObject unlock(ApiServer.Request r) {
        Store.User me = me(r);
        Order order = orders.get(r.require(ParamKeys.ROOM_ID));
        Call call = callOf(order, me);
        if (call == null || !call.guestUid.equals(me.uid)) {
            throw new ApiServer.ApiException("不在通话中");
        }
        List<Picture> list = picturesOf(order.hostUid);
        int index = intParam(r, "position") - 1;
        if (index < 0 || index >= list.size()) {
            throw new ApiServer.ApiException("图片不存在");
        }
        Picture picture = list.get(index);
        if (picture.price > 0 && !call.unlocked.contains(picture.url)) {
            if (!pay(me, server.store.user(order.hostUid), picture.price)) {
                JsonObject json = new JsonObject();
                json.addProperty("status", "failed");
                json.addProperty("error", 10002);
                return json;
            }
            call.unlocked.add(picture.url);
        }
        JsonObject json = ApiServer.success();
        json.addProperty("picture_url", picture.url);
        json.addProperty("diamond", me.diamond);
        return json;
    }
}
