package com.jt.iwala.audio.ui;

import android.view.View;
import com.facebook.drawee.view.SimpleDraweeView;

/** A free picture tapped: it is selected (by its place in the row) and the change/delete choice is shown. */
class PictureClickListener implements View.OnClickListener {
    private final AudioRoomCreateActivity activity;
    private final SimpleDraweeView view;

    PictureClickListener(AudioRoomCreateActivity activity, SimpleDraweeView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.selectedPosition = activity.imageContainer.indexOfChild(view);
        activity.showChangeDialog();
    }
}
