/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the user pages' endpoints (home
 * page, profile update, tags, follow / unfollow and the follow lists, contribution rank, level info, paid picture
 * unlock, user search). Users, follows, balances and pictures are in the shared Store; the tag catalogue is kept here.
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.server.ApiServer.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserHandlers implements ApiServer.Area {
    /** Error codes of the picture unlock, as UserHomeActivity2 reads them. */
    static final int ALREADY_UNLOCKED = 10001, NO_MONEY = 10002;
    static final int MAX_NICKNAME = 16, MAX_TAGS = 10;

    /** The tags a user may choose from. */
    private final List<String> tagCatalogue = new CopyOnWriteArrayList<>(Arrays.asList(
            "音乐", "旅行", "美食", "电影", "运动", "摄影", "游戏", "读书", "宠物", "二次元"));
    private ApiServer server;

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.userHomeUrl, this::home);
        server.route(ApiUrls.UPDATE_USER_INFO, this::update);
        server.route(ApiUrls.tagListUrl, this::tags);
        server.route(ApiUrls.saveTagsUrl, this::saveTags);
        server.route(ApiUrls.FOLLOW, r -> follow(r, true));
        server.route(ApiUrls.UNFOLLOW, r -> follow(r, false));
        server.route(ApiUrls.FOLLOW_LIST_URL, r -> followList(r, true));
        server.route(ApiUrls.FAVOR_LIST_URL, r -> followList(r, false));
        server.route(ApiUrls.CONTRIBUTION_RANK, this::contributors);
        server.route(ApiUrls.NEXT_LEVEL_URL, this::level);
        server.route(ApiUrls.PURCHASE_IMAGE, this::unlockPicture);
        server.route(ApiUrls.SEARCH_USER, this::search);
    }

    /** The users whose id is the keyword or whose nickname holds it, oldest first. */
    private JsonObject search(ApiServer.Request r) {
        Store.User viewer = caller(r);
        String keyword = r.require("keyword");
        JsonArray data = new JsonArray();
        for (Store.User user : server.store.users()) {
            if (user.uid.equals(keyword) || (user.nickname != null && user.nickname.contains(keyword))) {
                data.add(server.store.userJson(user, viewer));
            }
        }
        return ApiServer.success(data);
    }

    public List<String> tagCatalogue() {
        return tagCatalogue;
    }

    /** The caller, known by the device id it sends; refused when nobody is logged in there. */
    private Store.User caller(ApiServer.Request r) {
        Store.User user = server.store.userByGuid(r.require(ParamKeys.GUID));
        if (user == null) {
            throw new ApiException("请先登录");
        }
        return user;
    }

    private Store.User target(String uid) {
        Store.User user = server.store.user(uid);
        if (user == null) {
            throw new ApiException("用户不存在");
        }
        return user;
    }

    /** Home page of uid (UserHomeActivity2 sends it as home_id): user, pictures, tags, follow and call state. */
    private JsonObject home(ApiServer.Request r) {
        Store.User viewer = caller(r);
        String uid = r.get(ParamKeys.UID) != null ? r.get(ParamKeys.UID) : r.require("home_id");
        Store.User user = target(uid);
        JsonObject json = ApiServer.success();
        json.add("user", server.store.userJson(user, viewer));
        json.addProperty("is_followed", server.store.follows(viewer.uid, user.uid) ? 1 : 0);
        // the voice-call order (AudioHandlers): 0 none open, 1 open, 2 in a call; the app always reads "audio"
        AudioHandlers.Order order = server.area(AudioHandlers.class).orderOf(user.uid);
        boolean open = order != null && order.open;
        json.addProperty("audio_status", !open ? 0 : order.call != null ? 2 : 1);
        JsonObject audio = new JsonObject();
        audio.addProperty("room_id", order == null ? "" : order.id);
        audio.addProperty("user_id", user.uid);
        audio.addProperty("now_price", open ? order.price : 0);
        audio.addProperty("listen_url", open && order.recordUrl != null ? order.recordUrl : "");
        audio.addProperty("url_duration", String.valueOf(open ? order.duration : 0));
        json.add("audio", audio);
        JsonArray pictures = new JsonArray();
        for (Store.Picture picture : server.store.picturesOf(user.uid)) {
            pictures.add(pictureJson(picture, viewer));
        }
        json.add("picture", pictures);
        JsonArray tags = new JsonArray();
        for (String tag : user.tags) {
            tags.add(tag);
        }
        json.add("personal_tags", tags);
        return json;
    }

    /** A picture as PicListEntity reads it; one the viewer may not see carries its blurred address. */
    private JsonObject pictureJson(Store.Picture picture, Store.User viewer) {
        boolean open = picture.openTo(viewer.uid);
        JsonObject inner = new JsonObject();
        inner.addProperty("id", picture.id);
        inner.addProperty("user_id", picture.uid);
        inner.addProperty("picture_url", open ? picture.url : blurred(picture.url));
        inner.addProperty("price", picture.price);
        inner.addProperty("created_at", picture.createdAt);
        inner.addProperty("purchase_user_count", picture.buyers.size());
        JsonObject json = new JsonObject();
        json.add("picture", inner);
        json.addProperty("is_purchase", open);
        return json;
    }

    static String blurred(String url) {
        return url + (url.contains("?") ? "&" : "?") + "blur=1";
    }

    /** Profile update of the caller: every field the editors send; a blank or too long nickname is refused. */
    private JsonObject update(ApiServer.Request r) {
        Store.User user = caller(r);
        String nickname = r.get(ParamKeys.NICKNAME);
        if (nickname != null) {
            if (nickname.trim().isEmpty()) {
                throw new ApiException("昵称不能为空");
            }
            if (nickname.length() > MAX_NICKNAME) {
                throw new ApiException("昵称不能超过" + MAX_NICKNAME + "个字");
            }
        }
        String sex = r.get(ParamKeys.SEX);
        if (sex != null && !sex.equals("1") && !sex.equals("2")) {
            throw new ApiException("性别错误");
        }
        synchronized (server.store) {
            if (nickname != null) {
                user.nickname = nickname.trim();
            }
            if (sex != null) {
                user.gender = Integer.parseInt(sex);
            }
            if (r.get(ParamKeys.POSTER) != null && !r.get(ParamKeys.POSTER).isEmpty()) {
                user.poster = r.get(ParamKeys.POSTER);
                user.logo_big = user.poster;
            }
            if (r.get(ParamKeys.AREA) != null) {
                user.area = r.get(ParamKeys.AREA);
            }
            if (r.get(ParamKeys.DESC) != null) {
                user.desc = r.get(ParamKeys.DESC);
            }
            if (r.get(ParamKeys.BLOOD_TYPE) != null) {
                user.blood_type = r.get(ParamKeys.BLOOD_TYPE);
            }
            if (r.get(ParamKeys.BIRTH_DATE) != null) {
                user.birth_date = r.get(ParamKeys.BIRTH_DATE);
            }
            if (r.get(ParamKeys.OCCUPATION) != null) {
                user.occupation = r.get(ParamKeys.OCCUPATION);
            }
            if (r.get(ParamKeys.EMOTIONAL) != null) {
                user.emotional = r.get(ParamKeys.EMOTIONAL);
            }
        }
        JsonObject json = server.store.userJson(user, user);
        json.addProperty("status", "success");
        return json;
    }

    private JsonObject tags(ApiServer.Request r) {
        caller(r);
        JsonArray data = new JsonArray();
        for (String tag : tagCatalogue) {
            JsonObject item = new JsonObject();
            item.addProperty("tag_name", tag);
            data.add(item);
        }
        return ApiServer.success(data);
    }

    /** The caller's tags become the comma-joined list; each must be in the catalogue. */
    private JsonObject saveTags(ApiServer.Request r) {
        Store.User user = caller(r);
        String joined = r.get(ParamKeys.tags);
        List<String> tags = new ArrayList<>();
        if (joined != null && !joined.isEmpty()) {
            for (String tag : joined.split(",")) {
                if (!tagCatalogue.contains(tag)) {
                    throw new ApiException("没有这个标签: " + tag);
                }
                if (!tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }
        if (tags.size() > MAX_TAGS) {
            throw new ApiException("最多选择" + MAX_TAGS + "个标签");
        }
        synchronized (server.store) {
            user.tags.clear();
            user.tags.addAll(tags);
        }
        return ApiServer.success();
    }

    private JsonObject follow(ApiServer.Request r, boolean follow) {
        Store.User user = caller(r);
        Store.User target = target(r.require("follow_id"));
        if (user == target) {
            throw new ApiException("不能关注自己");
        }
        if (follow) {
            server.store.follow(user.uid, target.uid);
        } else {
            server.store.unfollow(user.uid, target.uid);
        }
        JsonObject json = ApiServer.success();
        json.addProperty("is_followed", follow ? 1 : 0);
        return json;
    }

    /** One page of the users uid follows (followees) or that follow uid (fans), with the caller's relation. */
    private JsonObject followList(ApiServer.Request r, boolean followees) {
        Store.User viewer = caller(r);
        Store.User user = target(r.require(ParamKeys.UID));
        List<String> uids = followees ? server.store.followees(user.uid) : server.store.fans(user.uid);
        JsonArray data = new JsonArray();
        for (String uid : page(uids, r)) {
            JsonObject item = server.store.userJson(server.store.user(uid), "1".equals(r.get("need_follow_relation")) ? viewer : null);
            item.addProperty("followed_at", followees ? server.store.followedAt(user.uid, uid) : server.store.followedAt(uid, user.uid));
            data.add(item);
        }
        return ApiServer.success(data);
    }

    /** Who gave uid the most, one page, the biggest giver first. */
    private JsonObject contributors(ApiServer.Request r) {
        Store.User viewer = caller(r);
        Store.User user = target(r.require(ParamKeys.UID));
        List<String> uids = new ArrayList<>();
        for (Map.Entry<String, Long> e : server.store.contributors(user.uid)) {
            uids.add(e.getKey());
        }
        JsonArray data = new JsonArray();
        for (String uid : page(uids, r)) {
            data.add(server.store.userJson(server.store.user(uid), viewer));
        }
        return ApiServer.success(data);
    }

    private static <T> List<T> page(List<T> all, ApiServer.Request r) {
        int page = number(r.require("page"));
        int count = number(r.require("page_count"));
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

    /** The caller's experience and grade, with where the grade starts and where the next one starts. */
    private JsonObject level(ApiServer.Request r) {
        Store.User user = caller(r);
        r.require("level_id");
        int grade = user.level();
        JsonObject json = ApiServer.success();
        json.addProperty("current_experience", user.experience);
        json.add("current_level_info", levelJson(grade));
        json.add("next_level_info", levelJson(grade + 1));
        return json;
    }

    private static JsonObject levelJson(int grade) {
        JsonObject json = new JsonObject();
        json.addProperty("grade", grade);
        json.addProperty("experience", Store.experienceFor(grade));
        return json;
    }

    /** Pays a picture's price in diamonds to see it: 10001 when it is open already, 10002 when too few diamonds. */
    private JsonObject unlockPicture(ApiServer.Request r) {
        Store.User buyer = caller(r);
        Store.Picture picture = server.store.picture(r.require(ParamKeys.PICTURE_ID));
        if (picture == null) {
            throw new ApiException("图片不存在");
        }
        switch (server.store.unlock(buyer, picture)) {
            case ALREADY:
                return errorCode(ALREADY_UNLOCKED, "已经解锁");
            case NO_MONEY:
                return errorCode(NO_MONEY, "钻石不足");
            default:
                JsonObject json = ApiServer.success();
                json.addProperty("picture_id", picture.id);
                json.addProperty("picture_url", picture.url);
                json.addProperty("diamond", buyer.diamond);
                return json;
        }
    }

    private static JsonObject errorCode(int code, String message) {
        JsonObject json = ApiServer.failed("error", message);
        json.addProperty("error_code", code);
        json.addProperty("errcode", code);
        return json;
    }
}
