package com.jt.iwala.core.utils;

import android.content.Context;
import android.content.Intent;

import com.jt.iwala.core.web.WebViewActivity;
import com.jt.iwala.picture.ui.UnlockActivity;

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

    /** The users who unlocked a picture (from the picture feed). */
    public static void toUnlockList(Context context, String pictureId) {
        context.startActivity(new Intent(context, UnlockActivity.class).putExtra("picture_id", pictureId));
    }

    /** The users who unlocked a picture (from its detail screen). */
    public static void openPictureBuyers(Context context, String pictureId) {
        context.startActivity(new Intent(context, UnlockActivity.class).putExtra("picture_id", pictureId));
    }
}
