/*
 * Tests ImageUtils.uploadImage against the test server. On success, the callback runs with its
 * result URL equal to Logger.url, and that URL's path is an existing file. For a missing file, the
 * failure runnable runs. TestSupport.server() is called first so the server is running before the
 * upload.
 */
package com.jt.iwala.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.f1llib.utils.Logger;
import com.jt.iwala.TestSupport;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void uploadAsksForASignStoresThePictureAndLeavesItsUrlInLogger() {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = ImageUtils.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // An array lets the anonymous callback write values the test can read.
        final String[] seen = new String[2];
        // Clearing Logger.url keeps a value left by an earlier test from satisfying the wait.
        Logger.url = null;
        ImageUtils.uploadImage(activity, path, new ImageUtils.ImageCallback() {
            @Override
            public void run() {
                seen[0] = Logger.url;
                // result is filled in on the callback before run is called.
                seen[1] = result.url;
            }
        }, null, false);
        TestSupport.await(() -> seen[0] != null);
        assertEquals(seen[0], seen[1]);
        // The server stored the upload as a file at the path inside the returned URL.
        assertTrue(new File(Uri.parse(seen[0]).getPath()).isFile());
    }

    @Test
    public void aMissingFileRunsTheFailure() {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean failed = new AtomicBoolean();
        ImageUtils.uploadImage(activity, "/nowhere/none.jpg", new ImageUtils.ImageCallback(), () -> failed.set(true), true);
        TestSupport.await(failed::get);
    }
}
