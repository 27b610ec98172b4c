// Stands in for the app server's message endpoints: the profiles of the conversation list's peers.
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;

public class MessageHandlers implements ApiServer.Area {
    private ApiServer server;

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.USER_LIST_URL, this::userList);
    }

    /** The users of "uids" (comma-separated), in that order; unknown ids are left out. */
    private JsonObject userList(ApiServer.Request request) {
        Store.User viewer = server.store.userByGuid(request.require(ParamKeys.GUID));
        JsonArray data = new JsonArray();
        for (String uid : request.require("uids").split(",")) {
            Store.User user = server.store.user(uid);
            if (user != null) {
                data.add(server.store.userJson(user, viewer));
            }
        }
        return ApiServer.success(data);
    }
}
