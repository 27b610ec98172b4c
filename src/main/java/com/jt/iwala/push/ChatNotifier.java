/*
 * Posts a system notification for incoming IM messages while the app is in the background. The
 * single instance subscribes itself to MessageSubject during class initialization, so any first
 * use of the class, even resetUnreadCount, registers it. Updates reach update(), which passes
 * non-null TIMMessage payloads to showChatNotification. That method checks
 * ActivityLifecycleTracker's foreground flag, conversation type, sender, receive option and
 * message kind, then posts under one fixed id. cancelNotification removes that notification.
 */
package com.jt.iwala.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.main.FcMainActivity;
import com.jt.iwala.message.ChatItem;
import com.jt.iwala.message.CustomMessage;
import com.jt.iwala.message.MessageFactory;
import com.tencent.TIMConversationType;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMMessage;

import java.util.Observable;
import java.util.Observer;

public class ChatNotifier implements Observer {

    private static final String TAG = ChatNotifier.class.getSimpleName();
    /**
     * One id for every chat notification: each new message replaces the one shown, and
     * cancelNotification clears it by the same id.
     */
    private final int NOTIFICATION_ID = 1;
    private static int unreadCount = 0;
    private static ChatNotifier INSTANCE = new ChatNotifier();

    private ChatNotifier() {
        MessageSubject.getInstance().addObserver(this);
    }

    public static ChatNotifier getInstance() {
        return INSTANCE;
    }

    private void showChatNotification(TIMMessage message) {
        try {
            if (message == null) {
                return;
            }
            // only while in background, for group or C2C messages from others that should notify
            if (!ActivityLifecycleTracker.getInstance().isForeground() &&
                    (message.getConversation().getType() == TIMConversationType.Group
                            || message.getConversation().getType() == TIMConversationType.C2C)
                    && !message.isSelf()
                    && message.getRecvFlag() != TIMGroupReceiveMessageOpt.ReceiveNotNotify
                    && !(MessageFactory.createMessage(message) instanceof CustomMessage )) {
                // show notification
                ChatItem messageItem = MessageFactory.createMessage(message);
                if (messageItem != null) {
                    messageItem.getDescription();
                        NotificationManager nm = (NotificationManager) HeydoApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                        // channel(...) makes sure the notification channel exists on Android 8 and
                        // later before the builder uses its id.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(HeydoApplication.instance, NotificationHelper.channel(HeydoApplication.instance));

                        Intent notificationIntent = new Intent(HeydoApplication.instance, FcMainActivity.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 without FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent
                        // unchanged. CLEAR_TOP with SINGLE_TOP brings an existing FcMainActivity
                        // forward instead of stacking a new one.
                        PendingIntent contentIntent = PendingIntent
                                .getActivity(HeydoApplication.instance,
                                        0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        // The notification text comes from the message's offline push settings,
                        // not from the chat item's description.
                        String descr = messageItem.getMessage().getOfflinePushSettings().getDescr();
                        builder.setContentTitle("示例聊天").setContentText(descr).setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                                .setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_launcher);
                        Notification notification = builder.build();
                        // Auto-cancel dismisses the notification when it is tapped.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        nm.notify(NOTIFICATION_ID, notification);

                }
            }
        }catch(NullPointerException e){
            // A NullPointerException from any step in the checks or the build ends the method with
            // no notification. Other exceptions go on to update's caller.
            return;
        }
    }



    public static void resetUnreadCount() {
        unreadCount = 0;
    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) HeydoApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }


    @Override
    public void update(Observable observable, Object o) {
        // Events from other Observables are ignored. The payload must be a TIMMessage, or the cast
        // throws ClassCastException.
        if (observable instanceof MessageSubject) {
            TIMMessage msg = ((TIMMessage) o);
            if (msg != null) {
                showChatNotification(msg);
            }
        }
    }


}
