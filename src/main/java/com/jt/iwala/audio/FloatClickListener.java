/*
 * Hides the bubble first and then shows the room window, both through the service, so the bubble
 * and the call screen are never shown together.
 */
package com.jt.iwala.audio;

import android.view.View;

/** A tap on the bubble brings the call screen back. */
class FloatClickListener implements View.OnClickListener {
    private final AudioService service;

    FloatClickListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        service.hideFloatWindow();
        service.showRoomWindow();
    }
}
