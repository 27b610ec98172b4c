/*
 * Picture helpers built on BitmapFactory and the Tencent upload SDK. saveBitmap and compressImage
 * both end in write, so every file they produce is a JPEG at JPEG_QUALITY; blur works on an
 * in-memory copy and writes no file. An upload goes through upload, which with no sign detours
 * through requestSign: that asks UPLOAD_SIGN_URL, signed by SignUtils, and calls upload again with
 * the parsed sign, so at most one sign request precedes each upload. Every failure, whether of the
 * sign request, of its parsing or of the upload, ends in fail, which runs onFail only when it is
 * non-null.
 */
package com.jt.iwala.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.f1llib.callback.RequestCallback;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Pictures: save a bitmap, compress a picture file, blur, and upload a picture to the cloud store. An upload
 * needs the upload sign from the server (UPLOAD_SIGN_URL); when the caller has none, it is asked for first.
 * On success Logger.url holds the uploaded URL (screens read it there) and the callback runs with
 * result set; on failure onFail runs (if given). Paid pictures go to their own bucket.
 */
public class ImageUtils {
    /** Folder under the cache dir where saveBitmap(Bitmap) writes (AppCleaner empties it). */
    public static final String CACHE_DIR = "images";
    /**
     * Bucket used when paid is false; upload picks between this and BUCKET_PAID on each call.
     */
    public static final String BUCKET_FREE = "pictures";
    public static final String BUCKET_PAID = "private_pictures";
    /** Longest side of a compressed picture, in pixels. */
    public static final int MAX_SIDE = 1280;
    /**
     * Quality that write passes to Bitmap.compress, for every file this class writes.
     */
    public static final int JPEG_QUALITY = 80;

    /** The uploaded picture. */
    public static class UploadResult {
        public final String url;

        public UploadResult(String url) {
            this.url = url;
        }
    }

    /** Runs on the main thread after an upload succeeded; result holds the upload. */
    public static class ImageCallback implements Runnable {
        /**
         * Set just before run() on each successful upload, so a callback reused across uploads
         * sees only the latest one; it stays null until the first success.
         */
        public UploadResult result;

        @Override
        public void run() {
        }
    }

    /**
     * Writes into the images folder of the application's cache dir, so HeydoApplication.instance
     * must already exist; the path and the null-on-failure rule come from saveBitmap(String,
     * Bitmap).
     */
    public static String saveBitmap(Bitmap bitmap) {
        return saveBitmap(new File(HeydoApplication.instance.getCacheDir(), CACHE_DIR).getPath(), bitmap);
    }

    /** Writes the bitmap as a JPEG into dir and gives its path (null if it could not be written). */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        File folder = new File(dir);
        // The mkdirs result is ignored: it is false when the folder already exists, and if the
        // folder really cannot be made, the write below fails and null is returned.
        folder.mkdirs();
        // The file is named by the current time in milliseconds.
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        return write(bitmap, file) ? file.getPath() : null;
    }

    /** Scales the picture at src down to at most MAX_SIDE pixels and writes it to dst as a JPEG. */
    public static boolean compressImage(String src, String dst) {
        // A null, empty or non-file src returns false before any decoding.
        if (TextUtils.isEmpty(src) || !new File(src).isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only reads the size into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        int sample = 1;
        // Doubles the sample until the longest side divided by it fits MAX_SIDE: for 4000x3000,
        // 4000 and 2000 are over 1280 but 1000 fits, so sample is 4 and the bitmap is about
        // 1000x750. If the bounds could not be read, the sides are not positive, the loop never
        // runs and the null decode below gives false.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        // A null bitmap from an unreadable file short-circuits to false without touching dst.
        return bitmap != null && write(bitmap, new File(dst));
    }

    /** A blurred copy: scaled by scale, then a box blur of the given radius (three passes). */
    public static Bitmap blur(Bitmap source, float scale, int radius) {
        // Rounds the scaled size but never below one pixel: a 3x2 source at scale 0.1 gives 1x1.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // setPixels below needs a mutable bitmap, which copy with isMutable true provides in
        // ARGB_8888.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs rows and then columns; three box passes together approximate a Gaussian
        // blur of the scaled image.
        for (int pass = 0; pass < 3; pass++) {
            pixels = boxBlur(pixels, width, height, radius, true);
            pixels = boxBlur(pixels, width, height, radius, false);
        }
        // The result is the scaled copy; source is left unchanged.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static void uploadImage(Activity activity, String path, ImageCallback callback, Runnable onFail, boolean paid) {
        upload(activity, path, null, callback, onFail, paid);
    }

    public static void uploadImage(Activity activity, String path, String sign, ImageCallback callback, Runnable onFail, boolean paid) {
        upload(activity, path, sign, callback, onFail, paid);
    }

    /**
     * Without a sign this only starts requestSign and returns; the real upload starts from that
     * request's success, with the fetched sign.
     */
    public static void upload(final Activity activity, final String path, String sign, final ImageCallback callback,
                              final Runnable onFail, final boolean paid) {
        if (TextUtils.isEmpty(sign)) {
            requestSign(activity, path, callback, onFail, paid);
            return;
        }
        PhotoUploadTask task = new PhotoUploadTask(path, new IUploadTaskListener() {
            @Override
            public void onUploadSucceed(FileInfo info) {
                // Logger.url is written before the callback runs, so the callback and anything
                // reading Logger.url see the same url.
                Logger.url = info.url;
                if (callback != null) {
                    callback.result = new UploadResult(info.url);
                    callback.run();
                }
            }

            @Override
            public void onUploadFailed(int errorCode, String errorMsg) {
                Logger.e("ImageUtils", "upload failed " + errorCode + " " + errorMsg);
                fail(onFail);
            }

            @Override
            public void onUploadProgress(long totalSize, long sendSize) {
            }

            @Override
            public void onUploadStateChange(ITask.TaskState state) {
            }
        });
        task.setBucket(paid ? BUCKET_PAID : BUCKET_FREE);
        // sign is never empty here, because the empty case returned above.
        task.setAuth(sign);
        new UploadManager(activity, "iwala", Const.FileType.Photo, "iwala").upload(task);
    }

    private static void requestSign(final Activity activity, final String path, final ImageCallback callback,
                                    final Runnable onFail, final boolean paid) {
        // fileId is the current second; the same string goes into the signed params and into the
        // URL, and the two must match for the signature to hold.
        String fileId = String.valueOf(System.currentTimeMillis() / 1000);
        // timestamp is getServerTimestamp() plus the local current second minus
        // getLastLaunchTime(); the same value is both signed and sent.
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("guid", DeviceUtils.getGuid());
        params.put("type", "upload");
        params.put("file_id", fileId);
        // Signs GET, the path of UPLOAD_SIGN_URL, and guid, type and file_id. The format below
        // must fill the template's four placeholders with fileId, guid, timestamp and signature,
        // in that order.
        String signature = SignUtils.sign("GET", ApiUrls.UPLOAD_SIGN_URL, params, timestamp);
        new HttpRequestBuilder(activity, new RequestCallback() {
            @Override
            public void onRequestSuccess(int requestCode, String response) {
                // An answer without a usable sign counts as a failure instead of going back into
                // upload, which would only ask for a sign again.
                String sign = ResponseParser.parseUploadSign(response);
                if (TextUtils.isEmpty(sign)) {
                    fail(onFail);
                } else {
                    upload(activity, path, sign, callback, onFail, paid);
                }
            }

            @Override
            public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String message) {
                fail(onFail);
            }
        }).url(String.format(ApiUrls.UPLOAD_SIGN_URL, fileId, DeviceUtils.getGuid(), timestamp, signature))
                .build().execute();
    }

    /**
     * Single exit for every failure path; with a null onFail, a failure only shows in any log
     * line.
     */
    private static void fail(Runnable onFail) {
        if (onFail != null) {
            onFail.run();
        }
    }

    /**
     * Returns the result of Bitmap.compress, and the stream is closed in finally even when
     * compress throws. An IOException from opening or closing the file, including a failed close
     * after a successful compress, is logged and gives false.
     */
    private static boolean write(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e("ImageUtils", e.toString());
            return false;
        }
    }

    /** One box-blur pass along rows (horizontal) or columns, channel by channel, edges clamped. */
    private static int[] boxBlur(int[] in, int width, int height, int radius, boolean horizontal) {
        // A fresh array is returned, so in stays unchanged and the vertical pass reads only
        // finished horizontal results.
        int[] out = new int[in.length];
        // lines counts the rows or columns to blur and length is their size: rows are width pixels
        // long, columns height pixels.
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Every output pixel is the mean of window samples: radius 2 gives 5.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Clamps at the edges: with radius 1 at i = 0 the samples are j = 0, 0, 1, so
                    // the edge pixel counts twice.
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int pixel = in[horizontal ? line * width + j : j * width + line];
                    // The unsigned shift keeps alpha in 0..255; the other channels are masked to
                    // 0..255.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                // Integer division truncates each mean, for example red samples 10, 10 and 11 sum
                // to 31, which over window 3 gives 10; the channels are then packed back as ARGB.
                out[horizontal ? line * width + i : i * width + line] =
                        (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
            }
        }
        return out;
    }
}
