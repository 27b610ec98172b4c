/*
 * Sends a signed POST that follows or unfollows a user, picking the endpoint by a boolean, and
 * reports back through a callback on the UI thread. A JSON validator decides whether the response
 * counts as success, and only then is the callback run.
 */
package com.jt.iwala.follow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.f1llib.callback.RequestCallback;
import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.f1llib.requestdata.ResponseValidator;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @ClassName FollowService
 * @Description 关注或取消关注
 */
public class FollowService {
    private static FollowService instance = null;
    private final String tag = "FollowSerice";

    private FollowService() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance after.
     */
    public static FollowService getInstance() {
        if (instance == null) {
            instance = new FollowService();
        }
        return instance;
    }

    public void follow(final Context context, final boolean isFollow, final String followId, final FollowCallback callback, String fromId) {
        final String strUrl = isFollow ? ApiUrls.FOLLOW_URL : ApiUrls.UNFOLLOW_URL;
        // Estimates server time as the server timestamp plus the seconds since getLastLaunchTime;
        // e.g. 1000 + (950 - 900) = 1050.
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("follow_id", followId);
        params.put("guid", DeviceUtils.getGuid());
        // from_id is sent only when fromId is non-empty.
        if (!TextUtils.isEmpty(fromId)) {
            params.put("from_id", fromId);
        }
        // The timestamp goes into the signature, so it must be computed before signing.
        String url = SignUtils.sign(strUrl, params, timestamp);
        new HttpRequestBuilder(context, new RequestCallback() {
            @Override
            public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus responseStatus, String data) {
            }

            @Override
            public void onRequestSuccess(int requestCode, String data) {
                // The callback fires only if the context is an Activity and a callback was given;
                // it receives the requested isFollow value, not a value parsed from the response.
                if (context instanceof Activity && callback != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFollowResult(isFollow, followId);
                        }
                    });
                }
            }
        }).method(FProtocol.HttpMethod.POST).url(url).validator(new ResponseValidator() {
            @Override
            public boolean validate(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    // Counts as success only when "status" is exactly "success". Invalid JSON or a
                    // missing key is logged and yields false.
                    if ("success".equals(jobj.getString("status"))) {
                        return true;
                    }
                } catch (Exception e) {
                    Logger.e(tag, "status parse error" + e.toString());
                }
                return false;
            }
        }).build().execute();
    }

    public static abstract class FollowCallback {
        public abstract void onFollowResult(boolean resultSucess);
        public abstract void onFollowResult(boolean resultSucess, String followId);
    }
}
