package com.jt.iwala.core.utils;

import android.content.Context;
import android.content.Intent;

import com.jt.iwala.core.web.WebViewActivity;
import com.jt.iwala.personal.user.FollowActivity;
import com.jt.iwala.personal.user.UserLevelActivity;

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

    /** The users {@code uid} follows (isFollow) or its fans. */
    public static void openFollowList(Context context, boolean isFollow, String uid) {
        Intent intent = new Intent(context, FollowActivity.class);
        intent.putExtra("is_follow", isFollow);
        intent.putExtra("userphone", uid);
        context.startActivity(intent);
    }

    /** The logged-in user's level. */
    public static void openLevel(Context context) {
        context.startActivity(new Intent(context, UserLevelActivity.class));
    }
}
