/*
 * Turns durations and timestamps into display strings, using the device's default time zone and
 * locale. The time and date methods share daysAgo, which compares calendar midnights rather than
 * 24-hour spans, and then pick a pattern that pattern() formats with a fresh SimpleDateFormat.
 * formatTime(long) and shouldShowTime take seconds, while the other timestamp methods take
 * milliseconds, so mixing them up shifts results by a factor of 1000.
 */
package com.jt.iwala.core.utils;

import android.content.Context;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts: durations (call, live), message times and dates.
 */
public class DateFormatter {
    /** Two chat messages further apart than this (seconds) get a time header between them. */
    public static final long TIME_HEADER_GAP = 5 * 60;

    /** A duration in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        // The sub-second remainder is dropped and negative input clamps to zero: -5000 gives
        // "00:00", 125000 gives "02:05", and 3725000 gives 3725 s, which is 1 h, 2 min, 5 s, or
        // "1:02:05".
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        if (hours > 0) {
            // Hours are neither padded nor capped, so 100 hours prints "100:00:00". Locale.US
            // keeps the digits ASCII on any device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, rest);
    }

    /** A chat message time (seconds): "HH:mm" today, "yesterday HH:mm", "MM-dd HH:mm" this year, else with the year. */
    public static String formatTime(long seconds) {
        long millis = seconds * 1000L;
        // A future time gives a negative day count and falls through to the year checks. For
        // example, a message dated tomorrow this year shows as "MM-dd HH:mm".
        int days = daysAgo(millis);
        if (days == 0) {
            return pattern("HH:mm", millis);
        } else if (days == 1) {
            // This overload has no Context parameter, so the word for yesterday comes from the
            // application instance's resources.
            return HeydoApplication.instance.getString(R.string.shared_yesterday) + " " + pattern("HH:mm", millis);
        } else if (sameYear(millis)) {
            return pattern("MM-dd HH:mm", millis);
        }
        return pattern("yyyy-MM-dd HH:mm", millis);
    }

    /** A conversation's last time (milliseconds): "HH:mm" today, "yesterday", "MM-dd" this year, else "yyyy-MM-dd". */
    public static String formatTime(Context context, long millis) {
        int days = daysAgo(millis);
        if (days == 0) {
            return pattern("HH:mm", millis);
        } else if (days == 1) {
            return context.getString(R.string.shared_yesterday);
        } else if (sameYear(millis)) {
            return pattern("MM-dd", millis);
        }
        return pattern("yyyy-MM-dd", millis);
    }

    /** A day (milliseconds): "today", "yesterday", else "yyyy-MM-dd". */
    public static String formatDate(Context context, long millis) {
        int days = daysAgo(millis);
        if (days == 0) {
            return context.getString(R.string.shared_today);
        } else if (days == 1) {
            return context.getString(R.string.shared_yesterday);
        }
        return pattern("yyyy-MM-dd", millis);
    }

    /** A moment (milliseconds) as "yyyy-MM-dd HH:mm". */
    public static String formatDate(long millis) {
        return pattern("yyyy-MM-dd HH:mm", millis);
    }

    /** True when two message times (seconds) are far enough apart to show the time again. */
    public static boolean shouldShowTime(long time, long previousTime) {
        // The gap must be strictly more than 300 s: 300 shows no header, 301 does. Math.abs makes
        // the order of the two arguments irrelevant.
        return Math.abs(time - previousTime) > TIME_HEADER_GAP;
    }

    private static String pattern(String pattern, long millis) {
        // A new SimpleDateFormat per call means no formatter, which keeps mutable state, is ever
        // shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Calendar days between the moment and today (0 = today, 1 = yesterday, negative = future). */
    private static int daysAgo(long millis) {
        Calendar then = startOfDay(millis);
        Calendar today = startOfDay(System.currentTimeMillis());
        // Rounding the division absorbs daylight-saving days. A 23-hour gap between two midnights
        // is 0.958 days, which still rounds to 1.
        return (int) Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / (24 * 3600 * 1000.0));
    }

    private static boolean sameYear(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // Only the calendar year is compared. For example, a time on 31 December seen two days
        // later gives days == 2 and a different year, so it gets the pattern with the year.
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    private static Calendar startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Clearing hour, minute, second and millisecond gives local midnight of that day, which
        // daysAgo compares.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
