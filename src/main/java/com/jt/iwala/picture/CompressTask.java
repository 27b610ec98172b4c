/*
 * Compresses the chosen picture on a background thread and, once done, records on
 * PicReleaseActivity whether compression worked, which decides if the release may go ahead.
 */
package com.jt.iwala.picture;

import android.os.AsyncTask;

import com.jt.iwala.util.ImageUtils;

/**
 * Compresses the chosen picture (params: source path, target path) off the main thread; the release screen may
 * release once it is done.
 */
class CompressTask extends AsyncTask<String, Void, Boolean> {
    private final PicReleaseActivity activity;

    CompressTask(PicReleaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return ImageUtils.compressImage(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(Boolean compressed) {
        // onPostExecute runs on the main thread, so canRelease is written where the activity reads
        // it; a failed compression leaves it false and blocks the release.
        activity.canRelease = compressed;
    }
}
