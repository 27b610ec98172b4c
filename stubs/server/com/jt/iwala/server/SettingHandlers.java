/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the settings area's endpoints
 * (feedback), with the feedback received kept in memory.
 */
package com.jt.iwala.server;

import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingHandlers implements ApiServer.Area {
    /** The longest feedback taken: the length the feedback screen counts down from. */
    static final int MAX_FEEDBACK_LENGTH = 500;

    public static final class Feedback {
        public final String deviceId;
        public final String content;
        public final long time;

        Feedback(String deviceId, String content, long time) {
            this.deviceId = deviceId;
            this.content = content;
            this.time = time;
        }
    }

    private final List<Feedback> feedback = new CopyOnWriteArrayList<>();

    @Override
    public void register(ApiServer server) {
        server.route(ApiUrls.feedbackUrl, this::addFeedback);
    }

    public List<Feedback> feedback() {
        return feedback;
    }

    private JsonObject addFeedback(ApiServer.Request request) {
        String deviceId = request.require(ParamKeys.paramDeviceId);
        String content = request.get(ParamKeys.paramContent);
        if (content == null || content.trim().isEmpty()) {
            return ApiServer.failed("error_message", "反馈内容不能为空");
        }
        if (content.length() > MAX_FEEDBACK_LENGTH) {
            return ApiServer.failed("error_message", "反馈内容不能超过" + MAX_FEEDBACK_LENGTH + "字");
        }
        feedback.add(new Feedback(deviceId, content, System.currentTimeMillis()));
        return ApiServer.success();
    }
}
