/*
 * Receives the decoded bitmap from the image pipeline, stores a copy in the activity's bitmap
 * field and posts it to the gesture image view on the UI thread. A failed load is only logged.
 */
package com.jt.iwala.picture.ui;

import android.graphics.Bitmap;

import com.f1llib.utils.Logger;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;

/**
 * The decoded picture: a copy of it (the pipeline recycles its own) is shown in the gesture view on the main
 * thread.
 */
class ImageDataSubscriber extends BaseBitmapDataSubscriber {
    private final PictureDetailActivity_new activity;

    ImageDataSubscriber(PictureDetailActivity_new activity) {
        this.activity = activity;
    }

    @Override
    protected void onNewResultImpl(Bitmap bitmap) {
        // A missing result is ignored, and the view keeps whatever it showed before.
        if (bitmap == null) {
            return;
        }
        // The copy is made here, while the pipeline's bitmap is still valid; false makes the copy
        // immutable.
        activity.bitmap = bitmap.copy(bitmap.getConfig(), false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, so if a newer result has replaced it by
                // then, the newer bitmap is shown.
                activity.gestureImage.setImageBitmap(activity.bitmap);
            }
        });
    }

    @Override
    protected void onFailureImpl(DataSource dataSource) {
        Logger.e("PictureDetail", "picture not loaded " + dataSource.getFailureCause());
    }
}
