// Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves: a plain stand-in.
// There is no platform app and no real account: authorising answers, on the main thread, with a user map
// built from the platform name (the same for every sign-in on that platform).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final int ACTION_AUTHORIZE = 0;
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        String name = platform.name().toLowerCase();
        final Map<String, String> data = new HashMap<>();
        data.put("access_token", name + "_access_token");
        data.put("uid", name + "_user");
        data.put("openid", name + "_user");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_AUTHORIZE, data);
            }
        });
    }

    /**
     * Does nothing in this stub; the SDK needs this call to hand the platform app's answer back to
     * the waiting listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
