/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the upload sign that lets
 * the app put one file (file_id) into the cloud store (the upload stand-in needs a non-empty sign).
 */
package com.jt.iwala.server;

import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;

import java.util.UUID;

public class UploadHandlers implements ApiServer.Area {

    @Override
    public void register(ApiServer server) {
        server.route(ApiUrls.UPLOAD_SIGN_URL, this::sign);
    }

    /** guid and file_id required; answers {"status":"success","sign":"..."}. */
    private JsonObject sign(ApiServer.Request request) {
        request.require("guid");
        request.require("file_id");
        JsonObject json = ApiServer.success();
        json.addProperty("sign", UUID.randomUUID().toString().replace("-", ""));
        return json;
    }
}
