/*
 * Builds one Umeng ShareAction for a single platform, with the text, title, target link and an
 * image made from imageUrl, and starts it. The outcome arrives later through the listener, which
 * only shows a toast. share returns as soon as the action is started.
 */
package com.jt.iwala.core.share;

import android.app.Activity;
import android.content.Context;

import com.jt.iwala.core.utils.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Shares a picture to one platform through Umeng share: the picture, a title, the text and the link to the
 * picture's share page; the result is shown as a toast.
 */
public class ShareUtils {

    public static void share(SHARE_MEDIA platform, Activity activity, String imageUrl, String text, String title, String targetUrl) {
        // The toasts use the application context, which stays valid even if the activity has
        // finished by the time a callback fires.
        final Context context = activity.getApplicationContext();
        new ShareAction(activity)
                .setPlatform(platform)
                .withText(text)
                .withTitle(title)
                .withTargetUrl(targetUrl)
                .withMedia(new UMImage(activity, imageUrl))
                .setCallback(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA media) {
                        // Each of the three callbacks only shows a fixed short toast. The platform
                        // argument does not change the text.
                        ToastUtils.show(context, "分享成功");
                    }

                    @Override
                    public void onError(SHARE_MEDIA media, Throwable t) {
                        ToastUtils.show(context, "分享失败");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA media) {
                        ToastUtils.show(context, "分享已取消");
                    }
                })
                .share();
    }
}
