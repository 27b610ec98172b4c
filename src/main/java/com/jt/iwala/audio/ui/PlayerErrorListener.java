/*
 * Resets only the playing flag and the icon. Returning false reports the error as unhandled, so
 * MediaPlayer goes on to its completion callback, which stops the clip.
 */
package com.jt.iwala.audio.ui;

import android.media.MediaPlayer;

import com.jt.iwala.R;

/** The voice intro could not play: the play button shows play again (the completion listener runs too). */
class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    private final AudioRoomCreateActivity activity;

    PlayerErrorListener(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        activity.playing = false;
        activity.playRecordButton.setImageResource(R.drawable.guadan_bofang);
        return false;
    }
}
