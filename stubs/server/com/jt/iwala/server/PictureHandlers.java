/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the pictures area's endpoints
 * (feed with paging, one user's pictures, detail, like / unlike, comments, delete, price list, release,
 * who unlocked a picture). The pictures themselves, their buyers and the diamond balances are in the shared Store
 * (the unlock is UserHandlers' PURCHASE_IMAGE); titles, likes, views and comments are kept here.
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.server.ApiServer.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PictureHandlers implements ApiServer.Area {
    /** The prices a picture may be released at (diamonds); price_level 0 is free, level i is PRICES[i - 1]. */
    static final List<Integer> PRICES = Arrays.asList(10, 20, 50, 100);
    static final int MAX_TITLE = 30, MAX_COMMENT = 70;

    public static final class Comment {
        public final String id;
        public final String uid;
        public final String text;
        public final long createdAt = System.currentTimeMillis() / 1000;

        Comment(String id, String uid, String text) {
            this.id = id;
            this.uid = uid;
            this.text = text;
        }
    }

    /** What this area keeps of one picture. */
    public static final class Extra {
        public String title;
        public final Set<String> likes = Collections.synchronizedSet(new LinkedHashSet<String>());
        /** Newest first. */
        public final List<Comment> comments = new CopyOnWriteArrayList<>();
        public volatile int views;
    }

    private final Map<String, Extra> extras = new ConcurrentHashMap<>();
    private ApiServer server;

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.PICTURE_LIST, r -> list(r, false));
        server.route(ApiUrls.USER_PICTURE_LIST, r -> list(r, true));
        server.route(ApiUrls.PICTURE_DETAIL, this::detail);
        server.route(ApiUrls.LIKE_PICTURE, r -> like(r, true));
        server.route(ApiUrls.UNLIKE_PICTURE, r -> like(r, false));
        server.route(ApiUrls.COMMENT_PICTURE, this::comment);
        server.route(ApiUrls.DELETE_PICTURE, this::delete);
        server.route(ApiUrls.PICTURE_UNLOCK_USERS, this::buyers);
        server.route(ApiUrls.PIC_PRICE_LIST, this::prices);
        server.route(ApiUrls.PIC_RELEASE, this::release);
    }

    /** This area's data of a picture (title, likes, views, comments). */
    public Extra extra(String pictureId) {
        Extra extra = extras.get(pictureId);
        if (extra == null) {
            extras.putIfAbsent(pictureId, new Extra());
            extra = extras.get(pictureId);
        }
        return extra;
    }

    private Store.User caller(ApiServer.Request r) {
        Store.User user = server.store.userByGuid(r.require(ParamKeys.GUID));
        if (user == null) {
            throw new ApiException("请先登录");
        }
        return user;
    }

    private Store.Picture picture(ApiServer.Request r) {
        Store.Picture picture = server.store.picture(r.require(ParamKeys.PICTURE_ID));
        if (picture == null) {
            throw new ApiException("图片不存在");
        }
        return picture;
    }

    /** The feed (all pictures) or one user's pictures, latest first, page_count per page (pages from 1). */
    private JsonObject list(ApiServer.Request r, boolean personal) {
        Store.User viewer = caller(r);
        List<Store.Picture> all;
        if (personal) {
            all = server.store.picturesOf(r.require(ParamKeys.USER_ID));
        } else {
            all = server.store.pictures();
        }
        int page = Math.max(1, parseInt(r.get(ParamKeys.PAGE), 1));
        int size = Math.max(1, parseInt(r.get(ParamKeys.PAGE_SIZE), 20));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            data.add(item(all.get(i), viewer));
        }
        return ApiServer.success(data);
    }

    /** One picture as PicListEntity reads it; one the viewer may not see carries its blurred address. */
    private JsonObject item(Store.Picture picture, Store.User viewer) {
        JsonObject json = new JsonObject();
        json.add("picture", pictureJson(picture, viewer));
        json.addProperty("is_purchase", picture.buyers.contains(viewer.uid));
        json.addProperty("is_like", extra(picture.id).likes.contains(viewer.uid));
        Store.User owner = server.store.user(picture.uid);
        json.add("user", owner == null ? new JsonObject() : server.store.userJson(owner, viewer));
        return json;
    }

    private JsonObject pictureJson(Store.Picture picture, Store.User viewer) {
        Extra extra = extra(picture.id);
        JsonObject json = new JsonObject();
        json.addProperty("id", picture.id);
        json.addProperty("user_id", picture.uid);
        json.addProperty("picture_url", picture.openTo(viewer.uid) ? picture.url : UserHandlers.blurred(picture.url));
        json.addProperty("desc", extra.title);
        json.addProperty("price", picture.price);
        json.addProperty("created_at", picture.createdAt);
        json.addProperty("like_count", extra.likes.size());
        JsonArray likeUsers = new JsonArray();
        synchronized (extra.likes) {
            for (String uid : extra.likes) {
                likeUsers.add(uid);
            }
        }
        json.add("like_user", likeUsers);
        json.addProperty("comment_count", extra.comments.size());
        json.addProperty("purchase_user_count", picture.buyers.size());
        json.addProperty("view_count", extra.views);
        return json;
    }

    /** The picture and its comments (newest first); a view is counted. */
    private JsonObject detail(ApiServer.Request r) {
        Store.User viewer = caller(r);
        Store.Picture picture = picture(r);
        Extra extra = extra(picture.id);
        extra.views++;
        JsonObject json = ApiServer.success();
        json.add("picture", pictureJson(picture, viewer));
        JsonArray data = new JsonArray();
        for (Comment comment : extra.comments) {
            JsonObject item = new JsonObject();
            item.addProperty("id", comment.id);
            item.addProperty("picture_id", picture.id);
            item.addProperty("comment", comment.text);
            item.addProperty("created_at", comment.createdAt);
            Store.User author = server.store.user(comment.uid);
            item.add("user", author == null ? new JsonObject() : server.store.userJson(author, viewer));
            data.add(item);
        }
        json.add("data", data);
        return json;
    }

    /** Like or unlike a picture that the caller may see; liking twice or unliking an unliked one is refused. */
    private JsonObject like(ApiServer.Request r, boolean like) {
        Store.User user = caller(r);
        Store.Picture picture = picture(r);
        if (!picture.openTo(user.uid)) {
            throw new ApiException("请先解锁");
        }
        Extra extra = extra(picture.id);
        if (like ? !extra.likes.add(user.uid) : !extra.likes.remove(user.uid)) {
            throw new ApiException(like ? "已经赞过" : "还没有赞过");
        }
        JsonObject json = ApiServer.success();
        json.addProperty("picture_id", picture.id);
        json.addProperty("like_count", extra.likes.size());
        return json;
    }

    /** A comment on a picture that the caller may see: blank or longer than 70 characters is refused. */
    private JsonObject comment(ApiServer.Request r) {
        Store.User user = caller(r);
        Store.Picture picture = picture(r);
        String text = r.get(ParamKeys.COMMENT);
        if (text == null || text.trim().isEmpty()) {
            throw new ApiException("评论不能为空");
        }
        if (text.length() > MAX_COMMENT) {
            throw new ApiException("评论不能超过" + MAX_COMMENT + "字");
        }
        if (!picture.openTo(user.uid)) {
            throw new ApiException("请先解锁");
        }
        Extra extra = extra(picture.id);
        Comment comment = new Comment(picture.id + "-" + (extra.comments.size() + 1), user.uid, text);
        extra.comments.add(0, comment);
        JsonObject json = ApiServer.success();
        json.addProperty("id", comment.id);
        return json;
    }

    /** Only the owner deletes a picture. */
    private JsonObject delete(ApiServer.Request r) {
        Store.User user = caller(r);
        Store.Picture picture = picture(r);
        if (!picture.uid.equals(user.uid)) {
            throw new ApiException("只能删除自己的照片");
        }
        server.store.removePicture(picture.id);
        extras.remove(picture.id);
        return ApiServer.success();
    }

    /** Who unlocked the picture, latest first, paged like the feed. */
    private JsonObject buyers(ApiServer.Request r) {
        Store.User viewer = caller(r);
        Store.Picture picture = picture(r);
        List<String> uids;
        synchronized (picture.buyers) {
            uids = new ArrayList<>(picture.buyers);
        }
        Collections.reverse(uids);
        int page = Math.max(1, parseInt(r.get(ParamKeys.PAGE), 1));
        int size = Math.max(1, parseInt(r.get(ParamKeys.PAGE_SIZE), 20));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(uids.size(), page * size); i++) {
            Store.User buyer = server.store.user(uids.get(i));
            if (buyer != null) {
                data.add(server.store.userJson(buyer, viewer));
            }
        }
        return ApiServer.success(data);
    }

    private JsonObject prices(ApiServer.Request r) {
        caller(r);
        JsonArray data = new JsonArray();
        for (int price : PRICES) {
            JsonObject item = new JsonObject();
            item.addProperty("price", price);
            item.addProperty("desc", price + "钻石");
            data.add(item);
        }
        return ApiServer.success(data);
    }

    /**
     * Releases an uploaded picture (picture_url; the other release screen names its upload picture_id) with a title
     * and one of the prices: price_level 0 is free, level i must carry price PRICES[i - 1].
     */
    private JsonObject release(ApiServer.Request r) {
        Store.User user = caller(r);
        String url = r.get(ParamKeys.PICTURE_URL);
        if (url == null || url.isEmpty()) {
            url = r.require(ParamKeys.PICTURE_ID);
        }
        String title = r.get(ParamKeys.TITLE);
        if (title == null || title.trim().isEmpty()) {
            throw new ApiException("标题不能为空");
        }
        if (title.length() > MAX_TITLE) {
            throw new ApiException("标题不能超过" + MAX_TITLE + "字");
        }
        int level = parseInt(r.require(ParamKeys.PRICE_LEVEL), -1);
        int price = parseInt(r.require(ParamKeys.PRICE), -1);
        if (level < 0 || level > PRICES.size() || price != (level == 0 ? 0 : PRICES.get(level - 1))) {
            throw new ApiException("价格不对");
        }
        Store.Picture picture = server.store.addPicture(user.uid, url, price);
        extra(picture.id).title = title;
        JsonObject json = ApiServer.success();
        json.addProperty("picture_id", picture.id);
        return json;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
