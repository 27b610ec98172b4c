/*
 * Returns the release channel string from the manifest meta-data, or null when it is absent.
 */
package com.jt.iwala.util;

import android.content.Context;

public class ChannelUtil {

    /** The release channel, from the manifest meta-data UMENG_CHANNEL (the analytics channel key). */
    public static String getChannel(Context context) {
        return AppInfoUtil.getMetaData(context, "UMENG_CHANNEL");
    }
}
