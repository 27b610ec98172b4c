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

    /** The top-up screen; fromExchange opens it on the exchange side. */
    public static void openTopUpExchange(Context context, boolean fromExchange) {
        context.startActivity(new Intent().setClassName(context, "com.jt.iwala.personal.me.TopUpExchangeActivity").putExtra("from_exchange", fromExchange));
    }

    /** The new fans of the logged-in user. */
    public static void toNewFans(Context context) {
        context.startActivity(new Intent(context, com.jt.iwala.message.ui.InfoActivity.class));
    }
}
