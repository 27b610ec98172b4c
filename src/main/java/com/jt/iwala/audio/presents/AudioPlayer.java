/*
 * Holds no state of its own: every method passes straight through to AudioMediaUtils. The one
 * piece of logic is wrapping an OnPlayListener in a MediaPlayer completion listener. release and
 * releasePlayer do the same thing, and so do stopPlay and the clip half of stop.
 */
package com.jt.iwala.audio.presents;

import android.content.Context;
import android.media.MediaPlayer;

import com.jt.iwala.find.audio.presents.AudioMediaUtils;

/**
 * The ring, the voice intro player and the recorder of the other version of the voice screens (audio.*), under the
 * names those screens call; the work is AudioMediaUtils'.
 */
public class AudioPlayer {
    /** Appended to getFilesDir(): the file the recorder writes. */
    public static final String RECORD_FILE_NAME = AudioMediaUtils.recordFileName;

    public interface OnPlayListener {
        void onFinish();
    }

    /** Rings (looping) until stop(). */
    public static void play(Context context) {
        AudioMediaUtils.playRing(context);
    }

    /** Plays the recording; the listener (may be null) hears when it ends. */
    public static void play(Context context, final OnPlayListener listener) {
        // The wrapper ignores the MediaPlayer argument and checks for null, so callers that do not
        // need the end event can pass null.
        AudioMediaUtils.playRecording(context, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    public static void play(Context context, String url, MediaPlayer.OnCompletionListener onCompletion,
                            MediaPlayer.OnErrorListener onError) {
        AudioMediaUtils.playUrl(context, url, onCompletion, onError);
    }

    /** Stops the ring and any clip. */
    public static void stop() {
        // The ring is stopped before the clip; stopPlay alone leaves a ring running.
        AudioMediaUtils.stopRing();
        AudioMediaUtils.stopPlaying();
    }

    public static void stopPlay() {
        AudioMediaUtils.stopPlaying();
    }

    public static void release() {
        AudioMediaUtils.release();
    }

    public static boolean startRecord(Context context) {
        return AudioMediaUtils.startRecording(context);
    }

    /** true when a recording is on file. */
    public static boolean stopRecord(Context context) {
        return AudioMediaUtils.stopRecording(context);
    }

    /** Ends a recording still running and deletes the file. */
    public static void releaseRecorder(Context context) {
        // The result of stopRecording is ignored, so the file is deleted whether or not a
        // recording was running.
        AudioMediaUtils.stopRecording(context);
        AudioMediaUtils.deleteRecording(context);
    }

    public static void releasePlayer() {
        AudioMediaUtils.release();
    }
}
