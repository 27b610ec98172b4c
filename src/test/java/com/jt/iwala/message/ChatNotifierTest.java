/*
 * Checks that incoming chat messages notify only in the background: the notifier is created before
 * any message, a plain activity stands for the app in the foreground, and stopping it and idling
 * the main looper puts the app in the background before the second message, whose notification
 * with id 1 carries the text and opens the main screen.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.push.ChatNotifier;
import com.jt.iwala.server.Store;
import com.tencent.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatNotifierTest {

    @Test
    public void aMessageBecomesANotificationOnlyWhileTheAppIsInTheBackground() {
        Chats.login("我");
        Store.User peer = Chats.add("小红");
        // Called only to create the notifier so it listens before the first message arrives.
        ChatNotifier.getInstance();
        NotificationManager manager = (NotificationManager) HeydoApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("前台消息"));
        assertNull(shadowOf(manager).getNotification(1));

        screen.pause().stop();
        // Advances the main looper by 600 ms so any delayed work queued by the pause and stop has
        // run before the next message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("你好"));
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("你好", shadowOf(shown).getContentText().toString());
        assertEquals("com.jt.iwala.main.FcMainActivity", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
