/*
 * Stores the tapped view's index among imageContainer's children in selectedPosition.
 * PictureEditListener later uses that index on pictures, so the container's child order must match
 * the pictures list.
 */
package com.jt.iwala.audio.ui;

import android.view.View;

/** A picture (free, or paid in its frame) tapped: it is selected (by its place in the row) and the change/delete choice is shown. */
class PictureClickListener implements View.OnClickListener {
    private final AudioRoomCreateActivity activity;
    private final View view;

    PictureClickListener(AudioRoomCreateActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.selectedPosition = activity.imageContainer.indexOfChild(view);
        activity.showChangeDialog();
    }
}
