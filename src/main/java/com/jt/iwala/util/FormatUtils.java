/*
 * Turns a numeric count string into display text: empty input gives "0", unparsable input is
 * returned unchanged, and large values are shortened to 万.
 */
package com.jt.iwala.util;

import android.text.TextUtils;

/**
 * Counts as shown on screen: up to 9999 as they are, then in 万 (ten thousands) with one decimal, e.g. 12345 -> 1.2万.
 */
public class FormatUtils {

    public static String formatCount(String count) {
        if (TextUtils.isEmpty(count)) {
            return "0";
        }
        long value;
        try {
            value = Long.parseLong(count.trim());
        } catch (NumberFormatException e) {
            return count;
        }
        // Values below 10000 are shown in full, including negative numbers.
        if (value < 10000) {
            return String.valueOf(value);
        }
        // Truncates, not rounds: 12999 / 1000 = 12, shown as "1.2万"; 20000 gives 20, whose tenths
        // digit is 0, so "2万".
        long tenths = value / 1000;
        return tenths % 10 == 0 ? (tenths / 10) + "万" : (tenths / 10) + "." + (tenths % 10) + "万";
    }
}
