/*
 * Helpers for picking a portrait. photoUri is the fixed file the camera writes to. startCrop
 * launches the system crop intent for a 1:1, 280 by 280 result, which comes back as REQUEST_CROP.
 * saveBitmap writes a bitmap into the cache directory and returns its path.
 */
package com.jt.iwala.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Portrait picking helpers: where the camera writes its photo, the system crop (its square result
 * comes back as request 5 with the bitmap under "data") and saving a bitmap to a file.
 */
public class PhotoPicker {
    public static final int REQUEST_CROP = 5;
    /**
     * Built once when the class loads, as the "iwala/photo.jpg" file under external storage, so
     * every capture goes to the same file.
     */
    public static final Uri photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "iwala/photo.jpg"));

    private final Activity activity;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
    }

    public void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Equal aspect values make the crop frame square, and the output is scaled to 280 by 280
        // pixels.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 280);
        intent.putExtra("outputY", 280);
        // return-data asks for the bitmap in the result intent instead of a file, so the image
        // must be small.
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /** Writes the bitmap as a PNG into the app's cache; returns its path, or null when it can't be written. */
    public String saveBitmap(Bitmap bitmap) {
        // The millisecond timestamp in the name keeps successive saves from overwriting one
        // another.
        File file = new File(activity.getCacheDir(), "head_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
