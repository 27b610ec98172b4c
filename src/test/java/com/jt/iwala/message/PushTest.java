/*
 * Checks both push entry points, PushIntentService, started when the app starts push, and the
 * broadcast-driven PushReceiver. Each must upload its client id to LoginHandlers under this
 * device's guid, then turn a JSON payload into a notification. The service skips type 0, respects
 * the is_disturb setting and gives each push its own notification. A tap on one opens
 * FcMainActivity carrying that push's PushEntity. The receiver shows only type 0, posts under the
 * room id's hash and opens FirstActicity.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.receiver.PushReceiver;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.push.PushIntentService;
import com.jt.iwala.server.LoginHandlers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = HeydoApplication.instance;

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the payload JSON by string concatenation. Every field except type and title is fixed,
     * so roomId is always r1 and picture_id always p9.
     */
    private static byte[] push(int type, String title) {
        return ("{\"type\":" + type + ",\"title\":\"" + title + "\",\"content\":\"内容\",\"roomId\":\"r1\",\"picture_id\":\"p9\"}").getBytes();
    }

    @Test
    public void serviceUploadsTheClientIdAndShowsPushesButTypeZeroWhenLoggedIn() {
        // A saved phone puts the app in the logged-in state this test covers.
        UserPhoneManager.getInstance().savePhone(app, "10001");
        LoginHandlers login = TestSupport.server().area(LoginHandlers.class);
        // the app started push: the SDK hands the registered service its client id
        PushIntentService service = Robolectric.buildIntentService(PushIntentService.class, shadowOf(HeydoApplication.instance).getNextStartedService()).create().handleIntent().get();
        // The id uploaded for this device must equal the SDK's client id; the upload is
        // asynchronous, so it is polled.
        TestSupport.await(() -> PushManager.getInstance().getClientid(app).equals(login.clientId(DeviceUtils.getGuid())));

        service.onReceiveMessageData(app, new GTTransmitMessage("t", "m", push(0, "直播")));
        // A type 0 push from the service must post nothing.
        assertEquals(0, shadowOf(notifications()).size());
        service.onReceiveMessageData(app, new GTTransmitMessage("t", "m", push(1, "新图片")));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("新图片", shadowOf(shown).getContentTitle().toString());
        // The saved intent inside the PendingIntent carries the PushEntity as the parcelable
        // "push", inside a bundle extra also named "push".
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.jt.iwala.main.FcMainActivity", tap.getComponent().getClassName());
        PushEntity entity = tap.getBundleExtra("push").getParcelable("push");
        assertEquals("p9", entity.picture_id);
        // A minimal payload under a different message id must add a second notification. The first
        // one's intent must still carry p9, which holds only if each notification's PendingIntent
        // keeps its own extras.
        service.onReceiveMessageData(app, new GTTransmitMessage("t", "m1", "{\"type\":1,\"title\":\"又一张\",\"picture_id\":\"p10\"}".getBytes()));
        assertEquals(2, shadowOf(notifications()).size());
        entity = shadowOf(shown.contentIntent).getSavedIntent().getBundleExtra("push").getParcelable("push");
        assertEquals("p9", entity.picture_id); // the older notification still opens its own push

        // commit() writes the flag synchronously, so the next push already sees it. With it set,
        // the count must stay at 2.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("is_disturb", true).commit();
        service.onReceiveMessageData(app, new GTTransmitMessage("t", "m2", push(1, "打扰")));
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void receiverUploadsTheClientIdAndShowsOnlyTypeZero() {
        LoginHandlers login = TestSupport.server().area(LoginHandlers.class);
        PushReceiver receiver = new PushReceiver();
        Bundle cid = new Bundle();
        cid.putInt("action", 10002);
        cid.putString("clientid", "cid-receiver");
        // A bundle with action 10002 and a clientid is enough for the receiver to upload that id
        // for this device.
        receiver.onReceive(app, new Intent().putExtras(cid));
        TestSupport.await(() -> "cid-receiver".equals(login.clientId(DeviceUtils.getGuid())));

        Bundle data = new Bundle();
        data.putInt("action", 10001);
        data.putByteArray("payload", push(1, "图片"));
        receiver.onReceive(app, new Intent().putExtras(data));
        // The receiver posts under the hash of roomId, so lookups use "r1".hashCode(). A type 1
        // payload must leave that slot empty.
        assertNull(shadowOf(notifications()).getNotification("r1".hashCode()));
        data.putByteArray("payload", push(0, "开播了"));
        receiver.onReceive(app, new Intent().putExtras(data));
        Notification shown = shadowOf(notifications()).getNotification("r1".hashCode());
        assertEquals("开播了", shadowOf(shown).getContentTitle().toString());
        // Unlike the service's notification, a tap here opens FirstActicity.
        assertEquals("com.jt.iwala.FirstActicity", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
