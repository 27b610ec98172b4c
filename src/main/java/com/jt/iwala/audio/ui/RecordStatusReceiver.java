/*
 * Logs the action and the activity's toString under the AudioRoomCreate tag, and changes no state.
 */
package com.jt.iwala.audio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.f1llib.utils.Logger;

/** ACTION_RECORD_STATUS / ACTION_PRICE_CHANGED: nothing in the app sends them; they are only logged. */
class RecordStatusReceiver extends BroadcastReceiver {
    private final AudioRoomCreateActivity activity;

    RecordStatusReceiver(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("AudioRoomCreate", intent.getAction() + " for " + activity);
    }
}
