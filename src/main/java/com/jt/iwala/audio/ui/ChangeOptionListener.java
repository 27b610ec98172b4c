/*
 * Closes the second dialog and starts either the camera or the image picker. The camera writes its
 * photo to TEMP_PHOTO_URI. Each intent uses its own request code from the activity, so its
 * onActivityResult can tell the camera from the album.
 */
package com.jt.iwala.audio.ui;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.jt.iwala.R;
import com.jt.iwala.core.utils.ToastUtils;

/** The picture's source: the camera (into TEMP_PHOTO_URI) or the album. */
class ChangeOptionListener implements View.OnClickListener {
    private final AudioRoomCreateActivity activity;

    ChangeOptionListener(AudioRoomCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.secondDialog.dismiss();
        if (v.getId() == R.id.btn_one) {
            // The camera is started only when external storage is mounted; otherwise a toast is
            // shown and no intent starts.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AudioRoomCreateActivity.TEMP_PHOTO_URI);
                activity.startActivityForResult(intent, activity.takePhotoRequestCode);
            } else {
                ToastUtils.show(activity, "请确认已经插入SD卡");
            }
        } else if (v.getId() == R.id.btn_two) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, activity.galleryRequestCode);
        }
    }
}
