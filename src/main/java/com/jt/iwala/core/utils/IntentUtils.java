package com.jt.iwala.core.utils;

import android.content.Context;
import android.content.Intent;

import com.jt.iwala.core.web.WebViewActivity;
import com.jt.iwala.find.audio.ui.AudioRoomCreateActivity;

/**
 * The app's navigation: each method opens the screen its name says.
 */
public class IntentUtils {

    public static void openWebPage(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    /** My voice order ("挂单") from the "me" page. */
    public static void openMyAudio(Context context) {
        context.startActivity(new Intent(context, AudioRoomCreateActivity.class));
    }

    /** My voice order ("挂单") from the release page. */
    public static void gotoAudioCreate(Context context) {
        context.startActivity(new Intent(context, AudioRoomCreateActivity.class));
    }
}
