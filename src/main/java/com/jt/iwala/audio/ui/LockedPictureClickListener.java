package com.jt.iwala.audio.ui;

import android.widget.RelativeLayout;

/** A paid picture tapped: the same selection as a free one (PictureClickListener), on the picture's frame. */
class LockedPictureClickListener extends PictureClickListener {

    LockedPictureClickListener(AudioRoomCreateActivity activity, RelativeLayout view) {
        super(activity, view);
    }
}
