/*
 * Opens AudioPictureViewActivity with a list of three picture URLs and a starting position, then
 * checks the one-based counter, paging, saving the shown picture to the gallery, and the back
 * button. Only the middle URL points to a real JPEG file, and paging moves to it before the save,
 * so the bytes written to the gallery can be compared with that file's length.
 */
package com.jt.iwala.find.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.find.audio.ui.AudioPictureViewActivity;
import com.jt.iwala.picture.Pictures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioPictureViewActivityTest {

    @Test
    public void pagesThroughTheCallsPicturesFromTheChosenOneAndSavesTheShownOne() throws Exception {
        // The middle entry is the only real file; it is the one shown when the save is tapped.
        File shown = new File(Pictures.jpeg().getPath());
        Intent intent = new Intent(HeydoApplication.instance, AudioPictureViewActivity.class)
                .putStringArrayListExtra("picture_url", new ArrayList<>(Arrays.asList("file:///a.jpg",
                        Uri.fromFile(shown).toString(), "file:///c.jpg")))
                .putExtra("pic_position", 2);
        AudioPictureViewActivity view = Robolectric.buildActivity(AudioPictureViewActivity.class, intent).setup().get();
        // pic_position is zero-based and the counter is one-based, so position 2 shows "3" next to
        // the total "/3".
        assertEquals("3", ((TextView) view.findViewById(R.id.cur_photo_position)).getText().toString());
        assertEquals("/3", ((TextView) view.findViewById(R.id.total_photo_number)).getText().toString());
        ((ViewPager) view.findViewById(R.id.image_pager)).setCurrentItem(1, false);
        assertEquals("2", ((TextView) view.findViewById(R.id.cur_photo_position)).getText().toString());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream(); // the resolver's first insert: media/1
        // Captures whatever the activity writes to that gallery URI, so the saved bytes can be
        // measured.
        shadowOf(view.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        view.findViewById(R.id.download_icon).performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The copy ends after the toast, so the test waits until the captured size equals the
        // source file's length, which means the whole file was written.
        TestSupport.await(() -> gallery.size() == shown.length());
        view.findViewById(R.id.btn_back).performClick();
        assertTrue(view.isFinishing());
    }
}
