/*
 * Joins id strings into one comma-separated string, e.g. "3" and "7" give "3,7".
 */
package com.jt.iwala.message.utils;

import android.text.TextUtils;

import java.util.List;

public class IdListUtils {

    /** The ids joined with commas; "" for none. */
    public static String joinIds(List<String> ids) {
        return TextUtils.join(",", ids);
    }
}
