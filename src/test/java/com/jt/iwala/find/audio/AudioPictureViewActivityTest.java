package com.jt.iwala.find.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.ui.AudioPictureViewActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPictureViewActivityTest {

    @Test
    public void pagesThroughTheCallsPicturesFromTheChosenOne() {
        Intent intent = new Intent(HeydoApplication.instance, AudioPictureViewActivity.class)
                .putStringArrayListExtra("picture_url", new ArrayList<>(Arrays.asList("file:///a.jpg", "file:///b.jpg")))
                .putExtra("pic_position", 1);
        AudioPictureViewActivity view = Robolectric.buildActivity(AudioPictureViewActivity.class, intent).setup().get();
        assertEquals("2", ((TextView) view.findViewById(R.id.cur_photo_position)).getText().toString());
        assertEquals("/2", ((TextView) view.findViewById(R.id.total_photo_number)).getText().toString());
        ((ViewPager) view.findViewById(R.id.image_pager)).setCurrentItem(0, false);
        assertEquals("1", ((TextView) view.findViewById(R.id.cur_photo_position)).getText().toString());
        view.findViewById(R.id.btn_back).performClick();
        assertTrue(view.isFinishing());
    }
}
