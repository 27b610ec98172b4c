/*
 * Walks the host's order screen, AudioRoomCreateActivity, through a full cycle against the test
 * server. Opening an order without an intro is refused; then a voice intro is recorded, played and
 * submitted, a price is picked, and the order is opened. A free album picture is added and then
 * deleted, the order is closed, and a reopen after the session is logged out is refused.
 * Robolectric does not launch started screens, so each child screen is built by hand and its
 * result is handed back through returnResult, in the order the screens were started.
 */
package com.jt.iwala.find.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.audio.ui.PrivatePicPreviewActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.find.audio.ui.AudioOrderPriceActivity;
import com.jt.iwala.find.audio.ui.AudioRecordActivity;
import com.jt.iwala.find.audio.ui.AudioRoomCreateActivity;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioRoomCreateActivityTest {

    /** Runs the started screen as a user would and hands its result back to {@code caller}. */
    private static void returnResult(Activity caller, Activity screen) {
        // Pops the caller's oldest pending start-for-result, so the child screens must be returned
        // in the order they were started.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void recordsPricesOpensAndCancelsAnOrderWithPictures() throws Exception {
        Store.User me = AudioTests.newUser("主播", 0);
        AudioTests.signIn(me);
        AudioHandlers audio = AudioTests.audio();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity myPage = Robolectric.buildActivity(Activity.class).setup().get();
        IntentUtils.openMyAudio(myPage);
        AudioRoomCreateActivity create = Robolectric.buildActivity(AudioRoomCreateActivity.class,
                shadowOf(myPage).getNextStartedActivity()).setup().get();
        LinearLayout pictures = (LinearLayout) create.findViewById(R.id.private_image_container);
        // Before any picture exists the container holds one child, and tapping child 0 opens the
        // add dialog.
        TestSupport.await(() -> pictures.getChildCount() == 1);

        // Without a recorded intro the order cannot be opened, and the screen says so.
        create.findViewById(R.id.button_is_hang).performClick();
        assertEquals("未设置语音介绍", ShadowToast.getTextOfLatestToast());

        // record a voice intro: start, stop, submit (uploaded), and the recording comes back
        create.findViewById(R.id.button_record).performClick();
        // Built without the started intent; only the record screen's result matters to the caller.
        AudioRecordActivity record = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
        // The first tap starts recording and the second stops it, which sets the done status.
        record.findViewById(R.id.button_record).performClick();
        record.findViewById(R.id.button_record).performClick();
        assertEquals("录制完成", ((TextView) record.findViewById(R.id.tv_status_record)).getText().toString());
        // the take is played to its end, and the next tap on play plays it again
        record.findViewById(R.id.button_play_record).performClick();
        // Two seconds let the recorded take play to its end, so the next tap must start it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        record.findViewById(R.id.button_play_record).performClick();
        assertTrue(AudioMediaUtils.player.isPlaying());
        // A third tap on record submits the take; the screen finishes once the upload is done.
        record.findViewById(R.id.button_record).performClick();
        TestSupport.await(record::isFinishing);
        returnResult(create, record);
        // The returned recordurl is a file URI whose file is non-empty, and it must later reach
        // the server as the order's recordUrl.
        String recordUrl = shadowOf(record).getResultIntent().getStringExtra("recordurl");
        assertTrue(new File(Uri.parse(recordUrl).getPath()).length() > 0);

        // the price list comes from the server; pick 20 a minute
        create.findViewById(R.id.layout_order_price).performClick();
        // peek leaves the started intent queued, so returnResult can still pop it after the record
        // screen's entry.
        AudioOrderPriceActivity price = Robolectric.buildActivity(AudioOrderPriceActivity.class,
                shadowOf(create).peekNextStartedActivity()).setup().get();
        ListView prices = (ListView) price.findViewById(R.id.listview_order_price);
        // The list fills once the server's five prices arrive; the item at index 2 is the
        // 20-a-minute price.
        TestSupport.await(() -> prices.getAdapter() != null && prices.getAdapter().getCount() == 5);
        prices.getAdapter().getView(2, null, prices).performClick();
        price.finish();
        returnResult(create, price);
        assertEquals("20金币/分钟", ((TextView) create.findViewById(R.id.tv_order_price)).getText().toString());

        create.findViewById(R.id.button_is_hang).performClick();
        // Opening is asynchronous, so the test waits until the server has an order for this host
        // before checking price and intro.
        TestSupport.await(() -> audio.orderOf(me.uid) != null);
        AudioHandlers.Order order = audio.orderOf(me.uid);
        assertTrue(order.open);
        assertEquals(20, order.price);
        assertEquals(recordUrl, order.recordUrl);
        // After the order opens, the helper turns the speaker on and the button switches to its
        // cancel label.
        TestSupport.await(() -> AudioHelper.speakerEnabled);
        assertEquals("取消挂单", ((TextView) create.findViewById(R.id.button_is_hang)).getText().toString());

        // add a free picture from the album: preview, upload, kept by the server
        File picture = new File(create.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 PNG stands as the album picture that the pick result points to.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The add tile leads through two dialogs, each answered with btn_two, before the
        // ACTION_PICK request.
        pictures.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked picture first goes to PrivatePicPreviewActivity; temp.jpg must exist in the
        // files dir before the preview result is fed back.
        Intent preview = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(PrivatePicPreviewActivity.class.getName(), preview.getComponent().getClassName());
        TestSupport.await(() -> new File(create.getFilesDir(), "temp.jpg").isFile());
        // A price of 0 makes the picture free, which the server keeps as price 0.
        shadowOf(create).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("picture_price", 0));
        TestSupport.await(() -> audio.picturesOf(me.uid).size() == 1);
        // The container redraws after the server request finishes, so pending requests are drained
        // before counting its two children, the picture and the add tile.
        TestSupport.awaitRequests();
        assertEquals(2, pictures.getChildCount());
        assertEquals(0, audio.picturesOf(me.uid).get(0).price);

        // delete it again
        pictures.getChildAt(0).performClick();
        // With a picture present, child 0 is that picture, and btn_two deletes it on the server
        // and then from the container.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        TestSupport.await(() -> audio.picturesOf(me.uid).isEmpty());
        TestSupport.awaitRequests();
        assertEquals(1, pictures.getChildCount());

        // A tap on the open order closes it, turns the speaker off and restores the open label.
        create.findViewById(R.id.button_is_hang).performClick();
        TestSupport.await(() -> !order.open && !AudioHelper.speakerEnabled);
        assertFalse(AudioHelper.speakerEnabled);
        assertEquals("我要挂单", ((TextView) create.findViewById(R.id.button_is_hang)).getText().toString());

        // the session has ended meanwhile: the server refuses to open the order again, and the screen keeps it closed
        TestSupport.server().store.logout(DeviceUtils.getGuid());
        create.findViewById(R.id.button_is_hang).performClick();
        TestSupport.awaitRequests();
        // The refused open must leave the order closed, the speaker off and the label unchanged.
        assertFalse(order.open || AudioHelper.speakerEnabled);
        assertEquals("我要挂单", ((TextView) create.findViewById(R.id.button_is_hang)).getText().toString());
    }
}
