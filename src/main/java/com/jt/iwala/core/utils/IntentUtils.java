package com.jt.iwala.core.utils;

import android.content.Context;
import android.content.Intent;

import com.jt.iwala.core.web.WebViewActivity;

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

    /** A user's home page (uid). */
    public static void openProfile(Context context, String uid) {
        context.startActivity(new Intent().setClassName(context, "com.jt.iwala.personal.user.UserHomeActivity4").putExtra("userphone", uid));
    }
}
