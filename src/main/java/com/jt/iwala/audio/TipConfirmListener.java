/*
 * Acts only while the positive button shows the charge text; with any other text the tip stays
 * open. On charge it opens the top-up, clears tipShown and removes the tip view.
 */
package com.jt.iwala.audio;

import android.view.View;

import com.jt.iwala.R;

/** The low-balance tip's charge button: opens the top-up and closes the tip. */
class TipConfirmListener implements View.OnClickListener {
    private final AudioService service;

    TipConfirmListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        if (service.getString(R.string.str_charge).equals(service.dialogPositiveText.getText().toString())) {
            service.openCharge();
            service.tipShown = false;
            service.windowManager.removeView(service.tipDialogView);
        }
    }
}
