/*
 * Static helpers that build and post notifications. channel creates the app's notification channel
 * and returns its id. showNotification posts a titled notification with sound and vibration under
 * an id the caller chooses. Two factories build the PendingIntents that notifications open: one
 * carries a PushEntity to the main or first screen, depending on whether a phone number is
 * registered, and the other reopens the app the way the launcher does.
 */
package com.jt.iwala.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.f1llib.utils.Logger;
import com.jt.iwala.FirstActicity;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.R;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.main.FcMainActivity;

public class NotificationHelper {
    /**
     * Posting again with an id that is already shown replaces that notification instead of adding
     * another.
     */
    public static void showNotification(Context context, int id, String title, String content, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context))
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_launcher_notify)
                .setTicker(content);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // Auto-cancel removes the notification once it is tapped. Sound and vibration are then
        // added to the defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        //默认开启声音
        notification.defaults |= Notification.DEFAULT_SOUND;
        //默认开启震动
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(id, notification);
    }

    /**
     * 点击跳转
     */
    public static PendingIntent createContentIntent(Context context, PushEntity push) {
        Class toActivity;
        // Users with a phone go to FcMainActivity, and all others go to FirstActicity.
        if (UserPhoneManager.getInstance().hasPhone()) {
            toActivity = FcMainActivity.class;
        } else {
            toActivity = FirstActicity.class;
        }
        Logger.e("jdoe", "toActivity is " + toActivity.getName());
        Intent intent = new Intent();
        intent.setClass(context, toActivity);
        Bundle extras = new Bundle();
        // The entity is nested: a Bundle under extra "push" holds the Parcelable under key "push",
        // so the receiver must read the Bundle first.
        extras.putParcelable("push", push);
        intent.putExtra("push", extras);
        // The push's hashCode (also its notification id) is the request code, so each notification
        // keeps its own PendingIntent and extras; FLAG_UPDATE_CURRENT only refreshes the same push's.
        return PendingIntent.getActivity(context, push.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 点击打开APP
     */
    public static PendingIntent createLauncherIntent(Context context) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClass(context, FirstActicity.class);
        // NEW_TASK is needed because the PendingIntent fires from outside any activity. With
        // MAIN/LAUNCHER it behaves like the launcher icon and brings an existing task forward.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT means every launcher intent shares one
        // PendingIntent, updated in place.
        return PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The channel the app's notifications go to (made once; needed from Android 8). */
    public static String channel(Context context) {
        String id = "iwala";
        // Below Android 8 nothing is created and the id is only returned; NotificationCompat
        // ignores it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return id;
    }
}
