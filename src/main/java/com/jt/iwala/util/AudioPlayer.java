/*
 * A process-wide player that plays one clip at a time from a FileInputStream. play stops the
 * current clip first, and a clip that ends by itself is stopped the same way. stop releases the
 * MediaPlayer and then tells the completion listener once. pause and resume only act on a clip
 * that pause itself paused.
 */
package com.jt.iwala.util;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one voice clip at a time; a new clip stops the one playing.
 */
public class AudioPlayer {
    private static final AudioPlayer INSTANCE = new AudioPlayer();

    public interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * Non-null only while a clip is loaded; stop releases it and sets it back to null.
     */
    private MediaPlayer player;
    private OnCompletionListener listener;
    /**
     * Set only by pause, so resume never starts a clip that was not paused by pause.
     */
    private boolean pausedByScreen;

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    public void play(FileInputStream input) throws IOException {
        stop();
        // play clears the listener after stopping the old clip, which tells the old clip's
        // listener; callers therefore set the new listener after play returns.
        listener = null;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Natural completion goes through stop, so the listener is told and the player is
                // released in one place.
                stop();
            }
        });
        try {
            player.setDataSource(input.getFD());
            player.prepare();
            player.start();
        } finally {
            // The stream is closed even if preparing fails.
            input.close();
        }
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    /** Ends the clip; its listener is told. */
    public void stop() {
        // Without a loaded clip, stop does nothing and no listener is told.
        if (player == null) {
            return;
        }
        player.release();
        player = null;
        pausedByScreen = false;
        OnCompletionListener done = listener;
        // The listener is cleared before it is called, so a stop made from inside onCompletion
        // cannot tell it a second time.
        listener = null;
        if (done != null) {
            done.onCompletion();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            pausedByScreen = true;
        }
    }

    public void resume() {
        if (player != null && pausedByScreen) {
            player.start();
            pausedByScreen = false;
        }
    }

    public void release() {
        stop();
    }
}
