/*
 * Runs once the upload has set the inherited result. It builds a picture entry from result's url
 * and the price fixed at construction. When canAddImage is set, the entry is inserted at
 * selectedPosition in pictures, drawn and sent to the server. Otherwise replacePicture takes it,
 * which is why selectedPosition must still point at the tapped picture.
 */
package com.jt.iwala.audio.ui;

import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.util.ImageUtils;

/** The previewed picture is uploaded: it is added (or replaces the one tapped) and the server is told. */
class PriceUploadCallback extends ImageUtils.ImageCallback {
    private final AudioRoomCreateActivity activity;
    private final int price;

    PriceUploadCallback(AudioRoomCreateActivity activity, int price) {
        this.activity = activity;
        this.price = price;
    }

    @Override
    public void run() {
        activity.hideUploading();
        AudioOrderEntity.PicSimpleEntity picture = new AudioOrderEntity.PicSimpleEntity();
        picture.picture_url = result.url;
        picture.price = price;
        if (activity.canAddImage) {
            activity.pictures.add(activity.selectedPosition, picture);
            activity.addPictureView(picture);
            activity.uploadPicture(picture);
        } else {
            activity.replacePicture(picture);
        }
    }
}
