/*
 * Opens the system content picker for images with multiple selection allowed, then turns what
 * comes back into file paths and returns them to the caller. onCreate starts the picker and
 * onActivityResult collects paths up to the cap and finishes, so the activity lives only as long
 * as one pick.
 */
package com.jt.iwala.message.im;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import com.jt.iwala.util.FileUtils;

import java.util.ArrayList;

/**
 * The album of the action android.intent.action.iwala.album: up to "ic_final_max_pic" pictures picked in the
 * device's gallery, handed back as file paths under "ic_final_img".
 */
public class AlbumActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when recreated from saved state, so a rotation does not launch a second picker.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // With no ClipData a single pick arrives in getData, so the loop runs once on it; e.g.
            // 3 clip items with the default cap of 9 give up to 3 paths.
            int count = clip == null ? 1 : clip.getItemCount();
            for (int i = 0; i < count && paths.size() < getIntent().getIntExtra("ic_final_max_pic", 9); i++) {
                String path = FileUtils.getPath(this, clip == null ? data.getData() : clip.getItemAt(i).getUri());
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        // Paths FileUtils could not resolve are dropped, so a pick where none resolve also answers
        // RESULT_CANCELED, still carrying an empty list.
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putStringArrayListExtra("ic_final_img", paths));
        finish();
    }
}
