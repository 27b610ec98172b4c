/*
 * Runs ImageUtils.compressImage off the main thread and returns its Boolean result. execute must
 * get two paths, the source first and the target second.
 */
package com.jt.iwala.audio.ui;

import android.os.AsyncTask;

import com.jt.iwala.util.ImageUtils;

/** Compresses the picture (from the camera or the album) into the file that is uploaded after the preview. */
class CopyPhotoTask extends AsyncTask<String, Void, Boolean> {
    private final AudioRoomCreateActivity activity;

    CopyPhotoTask(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return ImageUtils.compressImage(paths[0], paths[1]);
    }
}
