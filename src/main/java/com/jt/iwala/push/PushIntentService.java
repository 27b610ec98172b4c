/*
 * Handles Getui push SDK callbacks. A newly issued client id is saved to the "need_upload" prefs
 * and uploaded in a signed request whose timestamp is estimated from the server clock. A
 * transparent message is first acknowledged to the SDK, then its payload is parsed as JSON into a
 * PushEntity and shown through NotificationHelper. If the "is_disturb" setting is on, the message
 * is dropped before any of this. The other callbacks only log or do nothing.
 */
package com.jt.iwala.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.f1llib.callback.RequestCallback;
import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.util.SignUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid 并上传到服务器<br>
 */
public class PushIntentService extends GTIntentService {

    private static final String TAG = "PushIntentService";

    @Override
    public void onReceiveServicePid(Context context, int servicePid) {
        Logger.e(TAG, " servicePid is " + servicePid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        SharedPreferences settingPrefs = context.getSharedPreferences("need_upload", Context.MODE_PRIVATE);
        // commit writes synchronously, so the id is on disk before the upload starts.
        settingPrefs.edit().putString("client_id", clientid).commit();
        Logger.e("jdoe", "client id is " + clientid);
        // Estimated server time: the server timestamp plus the seconds elapsed on the device clock
        // since the last launch. Example: server 1,000,000, launch at 5,000, now 5,060, sent as
        // 1,000,060.
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
                (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put("client_id", clientid);
        params.put("platform", "0");
        params.put("osver", Build.VERSION.RELEASE);
        // The request goes to the URL that sign returns; the params travel only through that URL.
        String url = SignUtils.sign(Constants.ApiUrls.UPLOAD_CLIENT_ID, params, timestamp);
        new HttpRequestBuilder(HeydoApplication.instance, new RequestCallback() {

            @Override
            public void onRequestSuccess(int taskId, String result) {
                Logger.e("JDPUSH", "upload result data is " + result);
            }

            // A failed upload is only dropped; the client id stays saved in prefs.
            @Override
            public void onRequestFailed(int taskId, FProtocol.NetDataProtocol.ResponseStatus rs, String info) {

            }

        }).url(url).build().execute();
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // This return comes before the feedback call, so messages suppressed by do-not-disturb are
        // not acknowledged either.
        if (context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getBoolean("is_disturb", false)) return;
        byte[] payload = msg.getPayload();
        Logger.e("JDPush", "receive");
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        // Feedback is sent before the payload check, so a message with no payload is still
        // acknowledged.
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        Logger.d("GetuiSdk", "第三方回执接口调用" + (result ? "成功" : "失败"));
        if (payload != null) {
            // new String uses the platform default charset, which is UTF-8 on Android.
            String data = new String(payload);
            Logger.e("JDPush", data);
            Logger.d("GetuiSdk", "receiver payload : " + data);
            showPushNotification(context, data);
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    private void showPushNotification(Context context, String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                Type type = new TypeToken<PushEntity>() {
                }.getType();
                Gson gson = new Gson();
                PushEntity pushEntity = gson.fromJson(content, type);
                Logger.e("jdoe", "pushEntity type is " + pushEntity.type);
                // Pushes with type 0 are shown only to users without a phone. Every other type is
                // shown to everyone.
                if (!UserPhoneManager.getInstance().hasPhone() || pushEntity.type != 0) {
                    // The entity's hashCode is both the notification id and the PendingIntent
                    // request code in createContentIntent. Pushes with different hashes stack as
                    // separate notifications, and equal hashes replace each other.
                    NotificationHelper.showNotification(context, pushEntity.hashCode(), pushEntity.title,
                            pushEntity.content, NotificationHelper.createContentIntent(context, pushEntity));
                }
            } catch (Exception e) {
                // Malformed JSON, or a null entity from fromJson (JSON "null") that fails on the
                // next field access, ends here with only a log line.
                Logger.e("jdoe", e.toString());
            }

        }
    }
}
