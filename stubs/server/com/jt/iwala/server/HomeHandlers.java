/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the start's endpoints (the
 * launcher's initial request with the newest build, the home grid of users with its sex filter, paging and banners).
 * Users are in the shared Store, the newest build in MeHandlers; the banners are kept here.
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.server.ApiServer.ApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeHandlers implements ApiServer.Area {
    static final int MAX_PAGE_SIZE = 50;

    private final List<JsonObject> banners = new CopyOnWriteArrayList<>();
    private ApiServer server;

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.APP_INITIAL, this::initial);
        server.route(ApiUrls.HOME_USER_LIST, this::users);
    }

    /** A banner on the home grid: advType 0 web page, 1 outside link, 3 user page (advInfo = uid), 4 advert page. */
    public void addBanner(String image, String title, int advType, String advInfo) {
        JsonObject banner = new JsonObject();
        banner.addProperty("image", image);
        banner.addProperty("title", title);
        banner.addProperty("advType", advType);
        banner.addProperty("advInfo", advInfo);
        banners.add(banner);
    }

    /** Takes every banner down. */
    public void clearBanners() {
        banners.clear();
    }

    private JsonObject initial(ApiServer.Request r) {
        r.require(ParamKeys.GUID);
        JsonObject json = ApiServer.success();
        json.add("version_info", server.area(MeHandlers.class).latestVersion());
        return json;
    }

    /**
     * One page of the users who have a profile picture, newest first; sex 0 all, 1 men, 2 women. audio_status 1 marks
     * a user who takes voice calls (its AudioHandlers order: 0 none open, 1 open, 2 in a call). The banners come with
     * every page.
     */
    private JsonObject users(ApiServer.Request r) {
        r.require(ParamKeys.GUID);
        int page = number(r.require(ParamKeys.PAGE));
        int pageSize = number(r.require(ParamKeys.PAGE_SIZE));
        int sex = r.get(ParamKeys.SEX) == null ? 0 : number(r.get(ParamKeys.SEX));
        if (page < 1 || pageSize < 1 || pageSize > MAX_PAGE_SIZE || sex > 2) {
            throw new ApiException("参数错误");
        }
        List<Store.User> shown = new ArrayList<>();
        for (Store.User user : server.store.users()) {
            if (user.poster != null && (sex == 0 || user.gender == sex)) {
                shown.add(user);
            }
        }
        Collections.reverse(shown);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(shown.size(), page * pageSize); i++) {
            JsonObject item = new JsonObject();
            AudioHandlers.Order order = server.area(AudioHandlers.class).orderOf(shown.get(i).uid);
            item.addProperty("audio_status", order == null || !order.open ? 0 : order.call != null ? 2 : 1);
            item.add("user", server.store.userJson(shown.get(i), null));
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

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiException("参数错误");
        }
    }
}
