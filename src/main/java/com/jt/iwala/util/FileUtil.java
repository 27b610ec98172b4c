/*
 * Creates uniquely named files in a cache subfolder named after the file type, with that type's
 * extension.
 */
package com.jt.iwala.util;

import com.jt.iwala.HeydoApplication;

import java.io.File;
import java.io.IOException;

/** New files for recordings and played clips, in the app's cache. */
public class FileUtil {

    public enum FileType {
        AUDIO(".mp3");

        private final String extension;

        FileType(String extension) {
            this.extension = extension;
        }
    }

    public static File createFile(FileType type) throws IOException {
        // The folder is the enum constant's name in lower case, e.g. AUDIO gives "audio" under the
        // cache directory.
        File dir = new File(HeydoApplication.instance.getCacheDir(), type.name().toLowerCase());
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // createTempFile appends random digits to the timestamp prefix, so two files made in the
        // same millisecond still get distinct names, e.g. a name ending in ".mp3".
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), type.extension, dir);
    }
}
