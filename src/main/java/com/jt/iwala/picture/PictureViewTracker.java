package com.jt.iwala.picture;

import android.content.Context;

import com.jt.iwala.find.picture.OrientationTracker;

/**
 * The picture/ screens' tilt tracker: OrientationTracker, telling a PictureItemClickListener
 * onImageMove(gyro rates, summed rates) each tick while started.
 */
public class PictureViewTracker extends OrientationTracker {

    public interface PictureItemClickListener {
        void onImageMove(float[] startRaw, float[] currentRaw);
    }

    public PictureViewTracker(Context context, PictureItemClickListener listener) {
        super(context, relay(listener));
    }

    public void start() {
        resume();
    }

    public void stop() {
        stopListening();
    }

    private static OrientationCallback relay(final PictureItemClickListener listener) {
        return new OrientationCallback() {
            @Override
            public void onOrientationChanged(float[] gyro, float[] orientation) {
                listener.onImageMove(gyro, orientation);
            }
        };
    }
}
