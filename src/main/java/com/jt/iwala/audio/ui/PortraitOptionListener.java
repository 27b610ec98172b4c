/*
 * Chooses where the new picture will be inserted. A paid picture goes at the end of pictures. A
 * free one goes before the last entry when hasPaidPicture() is true, otherwise at the end. For
 * example, with three pictures and hasPaidPicture() true, a free picture gets position 2. A free
 * pick sets the price to 0; a paid pick keeps whatever picturePrice already holds.
 */
package com.jt.iwala.audio.ui;

import android.view.View;

import com.jt.iwala.R;

/** A new picture: paid (kept last) or free (put before the paid one); then its source is asked for. */
class PortraitOptionListener implements View.OnClickListener {
    private final AudioRoomCreateActivity activity;

    PortraitOptionListener(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.portraitDialog.dismiss();
        if (v.getId() == R.id.btn_one) {
            activity.pictureFree = false;
            activity.selectedPosition = activity.pictures.size();
            activity.secondDialog.show();
        } else if (v.getId() == R.id.btn_two) {
            activity.pictureFree = true;
            activity.picturePrice = 0;
            activity.selectedPosition = activity.hasPaidPicture() ? activity.pictures.size() - 1 : activity.pictures.size();
            activity.secondDialog.show();
        }
    }
}
