/*
 * Removes the host lock view for every button, cancel included. The first button then starts a new
 * picture through onPicsEmpty, and the second opens the picture at picIndex.
 */
package com.jt.iwala.audio;

import android.view.View;

import com.jt.iwala.R;

/** The host's choice on a locked picture: change it, view it, or cancel. */
class HostLockListener implements View.OnClickListener {
    private final AudioService service;
    private final int picIndex;

    HostLockListener(AudioService service, int picIndex) {
        this.service = service;
        this.picIndex = picIndex;
    }

    @Override
    public void onClick(View v) {
        service.windowManager.removeView(service.hostLockView);
        if (v.getId() == R.id.btn_one) {
            service.onPicsEmpty();
        } else if (v.getId() == R.id.btn_two) {
            service.onPicSelected(picIndex);
        }
    }
}
