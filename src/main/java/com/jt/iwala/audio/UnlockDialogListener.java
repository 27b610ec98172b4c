/*
 * The negative button removes tipView. The positive button asks for an unlock at the last index of
 * picList and does not remove the view here. With an empty picList, that index is -1.
 */
package com.jt.iwala.audio;

import android.view.View;

import com.jt.iwala.R;

/** The unlock dialog of a paid picture: cancel closes it, unlock asks the server to unlock the (last) paid picture. */
class UnlockDialogListener implements View.OnClickListener {
    private final AudioService service;

    UnlockDialogListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_toast_negative_btn) {
            service.windowManager.removeView(service.tipView);
        } else if (v.getId() == R.id.dialog_toast_positive_btn) {
            service.requestPicUnlock(service.picList.size() - 1);
        }
    }
}
