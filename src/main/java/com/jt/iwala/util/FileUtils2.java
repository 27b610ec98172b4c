package com.jt.iwala.util;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * The picture helpers under the names the picture/ and live/ screens use (they do what ImageUtils does).
 */
public class FileUtils2 {

    public static String saveBitmap(Bitmap bitmap) {
        return ImageUtils.saveBitmap(bitmap);
    }

    public static void upload(Activity activity, String path, String sign, ImageUtils.ImageCallback onSuccess,
                              Runnable onFail, boolean paid) {
        ImageUtils.upload(activity, path, sign, onSuccess, onFail, paid);
    }
}
