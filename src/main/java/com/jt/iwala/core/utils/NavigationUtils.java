package com.jt.iwala.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The navigation under the names some screens use: each opens what the IntentUtils method of the same job opens.
 */
public class NavigationUtils {

    public static void openUserPage(Activity activity, String uid) {
        IntentUtils.openUserPage(activity, uid);
    }

    public static void openUnlockList(Activity activity, String pictureId) {
        IntentUtils.openPictureBuyers(activity, pictureId);
    }

    public static void toRecharge(Activity activity, boolean fromExchange) {
        IntentUtils.openTopUpExchange(activity, fromExchange);
    }

    /** ReleaseLiveActivity's chosen picture goes to the picture/ version of the release screen. */
    public static void startPictureLiveCreate(Activity activity, Uri picture) {
        activity.startActivity(new Intent(activity, com.jt.iwala.picture.PicReleaseActivity.class)
                .putExtra("picture_url", picture));
    }

    /** ReleaseLiveActivity's voice order: the screen IntentUtils.gotoAudioCreate opens. */
    public static void startAudioLiveCreate(Activity activity) {
        IntentUtils.gotoAudioCreate(activity);
    }
}
