/*
 * Stops the clip through AudioPlayer, then clears the activity's playing flag and restores the
 * play icon.
 */
package com.jt.iwala.audio.ui;

import android.media.MediaPlayer;

import com.jt.iwala.R;
import com.jt.iwala.audio.presents.AudioPlayer;

/** The voice intro ended: the play button shows play again. */
class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    private final AudioRoomCreateActivity activity;

    PlayerCompletionListener(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioPlayer.stopPlay();
        activity.playing = false;
        activity.playRecordButton.setImageResource(R.drawable.guadan_bofang);
    }
}
