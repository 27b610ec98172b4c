/*
 * Receives broadcasts from the push SDK and branches on the integer "action" extra. One branch
 * turns a pushed payload into a local notification. The other saves the client id and uploads it
 * to the server. The payload branch works in order: it checks a do-not-disturb flag in the
 * "setting" preferences, sends a receipt for the task and message ids, decodes the bytes, and
 * hands the text to handlePayload, which parses it as JSON into a PushEntity. The client-id branch
 * stores the id in the "need_upload" preferences and sends a signed HTTP request whose result goes
 * to ClientIdUploadCallback.
 */
package com.jt.iwala.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.f1llib.requestdata.HttpRequestBuilder;
import com.f1llib.utils.Logger;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.push.NotificationHelper;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

/**
 * 个推推送接收器.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdk", "onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传（payload）数据
                SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                // With do-not-disturb on, the method returns before any feedback is sent, so
                // suppressed pushes get no receipt either.
                if (sp.getBoolean("is_disturb", false)) {
                    return;
                }
                byte[] payload = bundle.getByteArray("payload");
                Logger.e("JDPush", "receive");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // Feedback is sent whether or not a payload is present, and its result is only
                // logged, so a failed receipt does not stop the notification.
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                Logger.d("GetuiSdk", "第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // No charset is given, so the bytes are decoded with the platform default
                    // charset.
                    String data = new String(payload);

                    Logger.e("JDPush", data);
                    Logger.d("GetuiSdk", "receiver payload : " + data);
                    handlePayload(context, data);
                }

                break;
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");

                // 保存cid并上传
                context.getSharedPreferences("need_upload", Context.MODE_PRIVATE)
                        .edit()
                        .putString("client_id", cid)
                        .commit();

                Logger.e("jdoe", "client id is " + cid);
                // 按服务器时间校正的时间戳
                String time = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                        + (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()));
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(ParamKeys.PARAM_UDID, DeviceUtils.getGuid());
                params.put("client_id", cid);
                params.put("platform", "0");
                params.put("osver", Build.VERSION.RELEASE);
                // The signed time is the server timestamp plus the seconds since the last launch.
                // For example, a server timestamp of 1000, a clock of 5030 s and a last launch at
                // 5000 s give "1030".
                String signedUrl = SignUtils.sign(ApiUrls.UPLOAD_CLIENT_ID, params, time);

                HttpRequestBuilder request = new HttpRequestBuilder(
                        HeydoApplication.instance,
                        new ClientIdUploadCallback(this));
                // The outcome is handled by ClientIdUploadCallback, which is constructed with this
                // receiver.
                request.url(signedUrl).build().execute();
                break;
            default:
                break;
        }
    }

    /**
     * Only entity type 0 produces a notification, and all other types are ignored. Any parse or
     * field exception is swallowed, so a malformed payload gives neither a notification nor a
     * crash.
     */
    private void handlePayload(Context context, String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                PushEntity entity = new Gson().fromJson(data, new com.google.gson.reflect.TypeToken<PushEntity>() { }.getType());
                switch (entity.getType()) {
                    case 0:
                        // The id argument is derived from the room id's hash, so pushes for the
                        // same room get the same id.
                        NotificationHelper.showNotification(
                                context,
                                entity.getRoomId().hashCode(),
                                entity.getTitle(),
                                entity.getContent(),
                                NotificationHelper.createLauncherIntent(context)
                        );
                        break;
                }
            } catch (Exception e) {
            }
        }
    }
}
