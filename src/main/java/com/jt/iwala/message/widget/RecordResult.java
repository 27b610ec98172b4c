/*
 * Immutable pair handed from the record button to its listener; the duration is fractional, e.g.
 * 1.25 for 1250 ms.
 */
package com.jt.iwala.message.widget;

/** A finished recording: its length in seconds and its file. */
public class RecordResult {
    private final float duration;
    private final String filePath;

    public RecordResult(float duration, String filePath) {
        this.duration = duration;
        this.filePath = filePath;
    }

    public float getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }
}
