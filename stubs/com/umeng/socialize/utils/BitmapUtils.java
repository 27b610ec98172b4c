// Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves: a plain stand-in.
package com.umeng.socialize.utils;

import android.graphics.BitmapFactory;

public class BitmapUtils {
    /** The largest power of two that keeps both sides at or above the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (options.outHeight > reqHeight || options.outWidth > reqWidth)) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
