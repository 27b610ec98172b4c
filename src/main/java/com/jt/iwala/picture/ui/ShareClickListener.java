/*
 * Maps the clicked share button's id to a SHARE_MEDIA platform and, if one matched, shares the
 * activity's picture URL and description with a randomly chosen title and the share text. The
 * dialog is closed on every click, whether or not a share was made.
 */
package com.jt.iwala.picture.ui;

import android.view.View;

import com.jt.iwala.R;
import com.jt.iwala.core.share.ShareUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Random;

/**
 * The share dialog's buttons: shares the picture to the chosen platform with one of the two titles, picked at
 * random, and closes the dialog.
 */
class ShareClickListener implements View.OnClickListener {
    private final PictureDetailActivity_new activity;

    ShareClickListener(PictureDetailActivity_new activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Stays null for any id not listed below, for example another button in the dialog, so
        // that click only closes the dialog.
        SHARE_MEDIA platform = null;
        switch (v.getId()) {
            case R.id.share_qq:
                platform = SHARE_MEDIA.QQ;
                break;
            case R.id.share_qzone:
                platform = SHARE_MEDIA.QZONE;
                break;
            case R.id.share_weixin:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.share_pengyouquan:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case R.id.share_weibo:
                platform = SHARE_MEDIA.SINA;
                break;
            default:
                break;
        }
        if (platform != null) {
            // nextInt gives 0 to length - 1; the index is kept on the activity so the chosen title
            // stays known after this call.
            activity.shareIndex = new Random().nextInt(activity.shareContents.length);
            ShareUtils.share(platform, activity, activity.picDetail.picture.picture_url, activity.picDetail.picture.desc,
                    activity.shareContents[activity.shareIndex], activity.shareText);
        }
        // Dismissed outside the null check, so the dialog closes even when nothing was shared.
        activity.shareDialog.dismiss();
    }
}
