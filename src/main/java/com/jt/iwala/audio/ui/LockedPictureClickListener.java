package com.jt.iwala.audio.ui;

import android.view.View;
import android.widget.RelativeLayout;

/** A paid picture tapped: it is selected (by its place in the row) and the change/delete choice is shown. */
class LockedPictureClickListener implements View.OnClickListener {
    private final AudioRoomCreateActivity activity;
    private final RelativeLayout view;

    LockedPictureClickListener(AudioRoomCreateActivity activity, RelativeLayout view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.selectedPosition = activity.imageContainer.indexOfChild(view);
        activity.showChangeDialog();
    }
}
