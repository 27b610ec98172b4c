package com.jt.iwala.core.utils;

import android.content.Context;
import android.content.Intent;

import com.jt.iwala.core.web.WebViewActivity;
import com.jt.iwala.personal.login.HeydoLoginActivity1;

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

    /** Phone number + SMS code login. */
    public static void openPhoneLogin(Context context) {
        context.startActivity(new Intent(context, HeydoLoginActivity1.class));
    }
}
