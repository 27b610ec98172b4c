/*
 * Handles a finished upload: it stores the uploaded picture's URL as picId, then sends the
 * release.
 */
package com.jt.iwala.picture;

import com.jt.iwala.util.ImageUtils;

/**
 * The picture is uploaded: its address is what the release names (picId), and the release is sent.
 */
class UploadSuccessCallback extends ImageUtils.ImageCallback {
    private final PicReleaseActivity activity;

    UploadSuccessCallback(PicReleaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // picId must be set before submitRelease, which sends it; result comes from ImageCallback.
        activity.picId = result.url;
        activity.submitRelease();
    }
}
