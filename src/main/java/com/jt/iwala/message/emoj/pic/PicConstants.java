/*
 * Computed once when the class loads, so HeydoApplication.instance must be set before first use.
 */
package com.jt.iwala.message.emoj.pic;

import com.jt.iwala.HeydoApplication;

/** Where the chat keeps its pictures (a "photo/" folder under it holds the camera shots). */
public class PicConstants {
    public static String BASE_PATH = HeydoApplication.instance.getExternalFilesDir(null) + "/";
}
