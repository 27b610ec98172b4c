/*
 * Turns the chosen source into a pick-picture broadcast and then minimises the call to its bubble.
 * Any other view only closes the bottom view.
 */
package com.jt.iwala.audio;

import android.content.Intent;
import android.view.View;

import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.AgoraActions;

/** Camera or album for the host's new picture: the main screen takes it from there; the call shrinks to its bubble. */
class SourceChoiceListener implements View.OnClickListener {
    private final AudioService service;

    SourceChoiceListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        service.hideBottomView();
        if (v.getId() == R.id.btn_one || v.getId() == R.id.btn_two) {
            // is_from_photo is true only for the first button. picture_is_free carries the flag
            // that PriceChoiceListener set earlier.
            service.sendBroadcast(new Intent(AgoraActions.ACTION_PICK_PICTURE)
                    .putExtra("is_from_photo", v.getId() == R.id.btn_one)
                    .putExtra("picture_is_free", service.pictureIsFree));
            service.hideRoomWindow();
            service.showFloatWindow();
        }
    }
}
