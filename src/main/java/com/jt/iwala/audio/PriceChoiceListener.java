/*
 * Stores the price kind in the service's pictureIsFree flag before the source options appear.
 * SourceChoiceListener reads that flag later, so this choice must come first. Any other view only
 * closes the bottom view.
 */
package com.jt.iwala.audio;

import android.view.View;

import com.jt.iwala.R;

/** The host's first choice for a new picture: free or paid; then camera or album. */
class PriceChoiceListener implements View.OnClickListener {
    private final AudioService service;

    PriceChoiceListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        service.hideBottomView();
        if (v.getId() == R.id.btn_one) {
            service.pictureIsFree = true;
            service.showPhotoOptions();
        } else if (v.getId() == R.id.btn_two) {
            service.pictureIsFree = false;
            service.showPhotoOptions();
        }
    }
}
