/*
 * Resolves a picture Uri to a local file path. A Uri with no scheme or a file scheme gives its
 * path directly. For a content Uri, the media store's DATA column is tried first, and its path is
 * used only if that file exists; otherwise the content is copied into ImageUtils.CACHE_DIR. Any
 * other scheme gives null.
 */
package com.jt.iwala.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file behind a picture Uri: a file Uri (or bare path) gives its path; a content Uri gives the media
 * store's file path, or else a copy of its content in the cache dir.
 */
public class FileUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            // The DATA path can be missing or point to a file that is not readable as a plain
            // file, so it is checked before use and otherwise replaced by a copy.
            String path = queryData(context, uri);
            if (path != null && new File(path).isFile()) {
                return path;
            }
            return copyToCache(context, uri);
        }
        return null;
    }

    private static String queryData(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // Only the first row is read; an empty cursor or a missing column gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (RuntimeException e) {
            // a provider without a file column: copied below
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // Copies go into the folder that AppCleaner.clean deletes, so they are removed with the
        // cached pictures.
        File folder = new File(context.getCacheDir(), ImageUtils.CACHE_DIR);
        // The result of mkdirs is not checked; if the folder is missing, FileOutputStream throws
        // and the method returns null.
        folder.mkdirs();
        File file = new File(folder, "picked_" + System.currentTimeMillis());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
