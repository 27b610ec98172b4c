/*
 * Tracks device tilt for the picture screens by wrapping an ImageMoveListener into the
 * OrientationCallback that OrientationTracker expects, and maps start and stop onto the tracker's
 * resume and stopListening. A second constructor serves a pager of pictures: it ignores tilt and
 * keeps the picture URLs and a ContentResolver, so downLoadAtNum can stream one picture into the
 * device's gallery on its own thread.
 */
package com.jt.iwala.picture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.f1llib.utils.Logger;
import com.jt.iwala.find.picture.OrientationTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * The picture/ screens' tilt tracker: OrientationTracker, telling an ImageMoveListener
 * onImageMove(gyro rates, summed rates) each tick while started. The audio viewer's tracker saves
 * its pictures into the device's gallery (downLoadAtNum).
 */
public class PictureViewTracker extends OrientationTracker {
    /**
     * Stays null when built with the listener constructor, so downLoadAtNum works only on a
     * tracker built with the URL list.
     */
    private List<String> pictureUrls;
    private ContentResolver resolver;

    public interface ImageMoveListener {
        void onImageMove(float[] gyro, float[] gyroSum);
    }

    public PictureViewTracker(Context context, ImageMoveListener listener) {
        // relay is static because the callback must exist before super runs, when no instance
        // member can be reached yet.
        super(context, relay(listener));
    }

    /** The tracker of a pager of pictures (the audio viewer), which downLoadAtNum saves from. */
    public PictureViewTracker(Context context, List<String> pictureUrls) {
        // The pager tracker has no use for tilt, so its callback does nothing.
        this(context, new ImageMoveListener() {
            @Override
            public void onImageMove(float[] gyro, float[] gyroSum) {
            }
        });
        this.pictureUrls = pictureUrls;
        this.resolver = context.getContentResolver();
    }

    /** Saves picture {@code position} of the pager's {@code count} into the device's gallery (MediaStore). */
    public void downLoadAtNum(int count, int position) {
        // The URL is read on the calling thread, so a position outside the list throws here rather
        // than on the worker thread.
        final String url = pictureUrls.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                // The gallery entry takes the last path segment of the URL as its name and is
                // always typed as JPEG.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, Uri.parse(url).getLastPathSegment());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The gallery entry is created first, and the downloaded bytes are then written
                // into the Uri it returns.
                Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (InputStream in = new URL(url).openStream(); OutputStream out = resolver.openOutputStream(item)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream;
                    // try-with-resources closes both streams.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // A failed download is only logged; the caller gets no report.
                    Logger.e("PictureViewTracker", "picture not saved: " + e);
                }
            }
        }).start();
    }

    public void start() {
        resume();
    }

    public void stop() {
        stopListening();
    }

    private static OrientationCallback relay(final ImageMoveListener listener) {
        return new OrientationCallback() {
            @Override
            public void onOrientationChanged(float[] gyro, float[] gyroSum) {
                listener.onImageMove(gyro, gyroSum);
            }
        };
    }
}
