/*
 * Closes the change dialog. Change clears canAddImage, so the next upload replaces the picture
 * instead of inserting one. It then copies the selected picture's price, marks the picture free
 * when that price is 0 and opens the source dialog. Delete calls removePicture.
 */
package com.jt.iwala.audio.ui;

import android.view.View;

import com.jt.iwala.R;

/** A picture tapped: change it (same kind and price) or delete it. */
class PictureEditListener implements View.OnClickListener {
    private final AudioRoomCreateActivity activity;

    PictureEditListener(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.changeDialog.dismiss();
        if (v.getId() == R.id.btn_one) {
            activity.canAddImage = false;
            activity.picturePrice = activity.pictures.get(activity.selectedPosition).price;
            activity.pictureFree = activity.picturePrice == 0;
            activity.secondDialog.show();
        } else if (v.getId() == R.id.btn_two) {
            activity.removePicture();
        }
    }
}
