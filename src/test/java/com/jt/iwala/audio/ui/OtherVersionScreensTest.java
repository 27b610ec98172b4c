/*
 * Starts each voice screen directly with the extras it reads and checks what it returns or shows.
 * The tests cover the order price list loaded from the server, recording, playing and uploading a
 * take, the free picture preview, saving a picture to the gallery from the viewer, and minimizing
 * the call room. Each test logs in a new account and resets the media player first, since
 * AudioMediaUtils keeps its player in a static field.
 */
package com.jt.iwala.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.picture.Pictures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The other version of the voice screens (audio.ui), each started with its extras. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    @Before
    public void signIn() {
        // The phone is 13700000 followed by a four-digit number from nanoTime % 1000 + 1000, so
        // runs rarely share an account.
        TestSupport.login("13700000" + (System.nanoTime() % 1000 + 1000));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioMediaUtils.release();
    }

    private static Intent start(Class<? extends Activity> screen) {
        // An explicit intent for a screen, built on the application context; tests add extras to
        // it.
        return new Intent(HeydoApplication.instance, screen);
    }

    @Test
    public void priceIsPickedFromTheServersList() {
        AudioOrderPriceActivity price = Robolectric.buildActivity(AudioOrderPriceActivity.class,
                start(AudioOrderPriceActivity.class).putExtra("orderprice", 10)).setup().get();
        ListView list = (ListView) price.findViewById(R.id.listview_order_price);
        // The list fills only after the server's five prices arrive.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // The click goes to row 3's own view, which handles the pick; the server list has 50
        // there, and it comes back as orderprice.
        list.getAdapter().getView(3, null, list).performClick();
        assertTrue(price.isFinishing());
        assertEquals(50, shadowOf(price).getResultIntent().getIntExtra("orderprice", 0));
    }

    @Test
    public void recordingIsUploadedAndReturned() {
        // Recording needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioRecordActivity record = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
        // The first tap starts recording and the second stops it.
        record.findViewById(R.id.button_record).performClick();
        record.findViewById(R.id.button_record).performClick();
        assertEquals("录制完成", ((TextView) record.findViewById(R.id.tv_status_record)).getText().toString());
        // the take is played to its end, and the next tap on play plays it again
        record.findViewById(R.id.button_play_record).performClick();
        // Two seconds is longer than the 1000 ms every source reports, so the first playback
        // completes before play is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        record.findViewById(R.id.button_play_record).performClick();
        assertTrue(AudioMediaUtils.player.isPlaying());
        // A third tap on record finishes the screen with the take.
        record.findViewById(R.id.button_record).performClick();
        TestSupport.await(record::isFinishing);
        String url = shadowOf(record).getResultIntent().getStringExtra("recordurl");
        // recordurl is a file URI, and its file must hold data.
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
    }

    @Test
    public void previewReturnsTheFreePicture() {
        PrivatePicPreviewActivity preview = Robolectric.buildActivity(PrivatePicPreviewActivity.class,
                start(PrivatePicPreviewActivity.class).putExtra("picture_url", Uri.parse("file:///p.jpg"))
                        .putExtra("picture_is_free", true).putExtra("picture_price", 0)).setup().get();
        preview.findViewById(R.id.btn_release).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The default of -1 tells a missing extra apart from the expected 0.
        assertEquals(0, shadowOf(preview).getResultIntent().getIntExtra("picture_price", -1));
    }

    @Test
    public void pictureViewerSavesTheShownPictureAndCallScreenOpens() throws Exception {
        // Pictures.jpeg() provides the file for the second page; the first URL names a file that
        // is not created here.
        File shown = new File(Pictures.jpeg().getPath());
        ActivityController<AudioPictureViewActivity> viewer = Robolectric.buildActivity(AudioPictureViewActivity.class,
                start(AudioPictureViewActivity.class).putStringArrayListExtra("picture_url",
                        new ArrayList<>(Arrays.asList("file:///a.jpg", Uri.fromFile(shown).toString())))).setup();
        AudioPictureViewActivity view = viewer.get();
        // The counter shows page 1 of /2 for the first page.
        assertEquals("1", ((TextView) view.findViewById(R.id.cur_photo_position)).getText().toString());
        assertEquals("/2", ((TextView) view.findViewById(R.id.total_photo_number)).getText().toString());
        ((ViewPager) view.findViewById(R.id.image_pager)).setCurrentItem(1, false);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream(); // the resolver's first insert: media/1
        shadowOf(view.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        view.findViewById(R.id.download_icon).performClick();
        // The toast appears at once, but the bytes are written afterwards, hence the wait below.
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The save is complete when the gallery stream holds as many bytes as the file.
        TestSupport.await(() -> gallery.size() == shown.length());
        // ACTION_CLOSE_PICTURE finishes the viewer.
        HeydoApplication.instance.sendBroadcast(new Intent(com.jt.iwala.core.api.Constants.AgoraActions.ACTION_CLOSE_PICTURE));
        TestSupport.await(view::isFinishing);
        // Ends the viewer's lifecycle before the next screen is built.
        viewer.pause().stop().destroy();

        AudioRoomActivity room = Robolectric.buildActivity(AudioRoomActivity.class).setup().get();
        // After minimizing, the room still shows button_hang_up.
        room.findViewById(R.id.button_minimize).performClick();
        assertTrue(room.findViewById(R.id.button_hang_up).isShown());
    }
}
