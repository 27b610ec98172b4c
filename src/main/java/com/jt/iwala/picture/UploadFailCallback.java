/*
 * Handles a failed picture upload: it shows a toast, hides the loading indicator and makes the
 * release button clickable again.
 */
package com.jt.iwala.picture;

import com.jt.iwala.core.utils.ToastUtils;

/**
 * The upload failed: says so and lets the user tap release again.
 */
class UploadFailCallback implements Runnable {
    private final PicReleaseActivity activity;

    UploadFailCallback(PicReleaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ToastUtils.show(activity, "上传照片失败");
        activity.dismissLoading();
        // The button is re-enabled so the user can tap release and try again.
        activity.releaseButton.setClickable(true);
    }
}
