/*
 * Decodes a drawable resource in two passes: the first reads only its size to pick a subsampling
 * factor, the second decodes the reduced pixels, which are then scaled to exactly the requested
 * size.
 */
package com.jt.iwala.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.umeng.socialize.utils.BitmapUtils;

/***
 * 加载图片
 */
public class BitmapLoader {

    public static Bitmap decodeSampled(Resources resources, int resource,int reqWidth,int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        //只解析图片的大小
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources,resource,options);
        // The factor is computed from the size read by the first pass, so the full image is never
        // decoded.
        options.inSampleSize= BitmapUtils.calculateInSampleSize(options,reqWidth,reqHeight);
        options.inJustDecodeBounds=false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources,resource,options);

        return scaleBitmap(bitmap,reqWidth,reqHeight,options.inSampleSize);
    }

    /**
     * 缩放图像
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int newWidth,int newHeight,int sampleSize) {
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap,newWidth,newHeight,false);
        // createScaledBitmap can return the source itself when the size already matches, and
        // recycling it would free the bitmap being returned.
        if(bitmap != scaleBitmap){
            bitmap.recycle();
        }
        return scaleBitmap;
    }
}
