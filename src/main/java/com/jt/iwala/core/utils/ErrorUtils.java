/*
 * Shows the network_error string as a short toast through ToastUtils.
 */
package com.jt.iwala.core.utils;

import android.content.Context;

import com.jt.iwala.R;

public class ErrorUtils {

    public static void showNetworkError(Context context) {
        ToastUtils.show(context, R.string.network_error);
    }
}
