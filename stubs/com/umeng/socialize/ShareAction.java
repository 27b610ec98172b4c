// Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves: a plain stand-in.
// There is no platform app: share() records what was shared (shared()) and tells the callback it was shared.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    private static final List<ShareAction> SHARED = new ArrayList<>();

    private SHARE_MEDIA platform;
    private String text;
    private String title;
    private String targetUrl;
    private UMImage media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        SHARED.add(this);
        // This stub never calls onError or onCancel, whereas the SDK calls them when a share fails
        // or the user abandons it.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(platform);
                }
            });
        }
    }

    /** For tests: what was shared so far, oldest first. */
    public static List<ShareAction> shared() {
        return SHARED;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public UMImage getMedia() {
        return media;
    }
}
