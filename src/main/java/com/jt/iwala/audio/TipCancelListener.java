/*
 * Clears tipShown in the same step that removes the tip view, so the flag matches what is on
 * screen.
 */
package com.jt.iwala.audio;

import android.view.View;

/** Closes the low-balance tip. */
class TipCancelListener implements View.OnClickListener {
    private final AudioService service;

    TipCancelListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        service.tipShown = false;
        service.windowManager.removeView(service.tipDialogView);
    }
}
