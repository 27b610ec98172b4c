/*
 * Records MP3 audio into a new file while the button is held. ACTION_DOWN creates the file and
 * starts the recorder, ACTION_UP or ACTION_CANCEL stop it, and the elapsed time decides whether
 * the listener gets a RecordResult or the file is deleted. The recorder field doubles as the
 * recording flag, so finish does nothing unless start succeeded.
 */
package com.jt.iwala.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.czt.mp3recorder.MP3Recorder;
import com.jt.iwala.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Hold to record a voice message, release to send it. A press shorter than a second, or a touch
 * that is cancelled, sends nothing.
 */
public class AudioRecoderButton extends Button {
    /**
     * Shorter presses delete their file instead of sending it.
     */
    private static final long MIN_DURATION_MS = 1000;

    public interface AudioFinishRecorderListener {
        void onAudioRecorded(RecordResult result);

        void showReleaseToSend();

        void showPressToSpeak();
    }

    private AudioFinishRecorderListener listener;
    private MP3Recorder recorder;
    private File file;
    private long startedAt;

    public AudioRecoderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start();
                // Returning true claims the gesture so the UP or CANCEL of the same touch reaches
                // this view.
                return true;
            case MotionEvent.ACTION_UP:
                finish(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                finish(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void start() {
        try {
            file = FileUtil.createFile(FileUtil.FileType.AUDIO);
            recorder = new MP3Recorder(file);
            recorder.start();
            startedAt = System.currentTimeMillis();
            if (listener != null) {
                listener.showReleaseToSend();
            }
        } catch (IOException e) {
            // If the file or recorder cannot be set up, no recording exists and the later finish
            // returns early.
            recorder = null;
        }
    }

    private void finish(boolean send) {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder = null;
        // Measured from the moment start succeeded; e.g. 2500 ms is sent as 2.5 seconds, while 800
        // ms is discarded.
        long length = System.currentTimeMillis() - startedAt;
        // With no listener nothing can take the file, so it is deleted like a short recording.
        if (send && length >= MIN_DURATION_MS && listener != null) {
            listener.onAudioRecorded(new RecordResult(length / 1000f, file.getAbsolutePath()));
            return;
        }
        file.delete();
        if (listener != null) {
            listener.showPressToSpeak();
        }
    }

    /** Stops a recording still running (the screen is closing); nothing is sent. */
    public void release() {
        // Cleared first so finish neither delivers a result nor updates the prompt.
        listener = null;
        finish(false);
    }
}
