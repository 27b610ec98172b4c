/*
 * Pins DateFormatter's edge cases: formatDuration drops leftover milliseconds, pads minutes and
 * seconds to two digits, and adds an unpadded hour field from 3600 s on. shouldShowTime needs a
 * gap larger than 300.
 */
package com.jt.iwala.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateFormatterTest {

    @Test
    public void durationsShowMinutesAndSecondsThenHours() {
        assertEquals("00:00", DateFormatter.formatDuration(999));
        assertEquals("01:05", DateFormatter.formatDuration(65_000));
        assertEquals("59:59", DateFormatter.formatDuration(3_599_000));
        assertEquals("1:00:01", DateFormatter.formatDuration(3_601_000));
    }

    @Test
    public void chatTimeShowsAgainOnlyAfterFiveMinutes() {
        // A gap of exactly 300 keeps the time hidden and 301 shows it, so the bound is strict.
        assertFalse(DateFormatter.shouldShowTime(1_000 + 300, 1_000));
        assertTrue(DateFormatter.shouldShowTime(1_000 + 301, 1_000));
    }
}
