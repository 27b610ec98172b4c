/*
 * Drives the voice order screen and the bound AudioService against the shared API server, with a
 * new account logged in for each test. The first test opens an order with a recorded intro through
 * AudioRoomCreateActivity, uploads a priced private picture, and checks that the order is closed
 * after cancelling and stays closed after the session ends. The second plays an incoming call
 * through the service's binder from the invite to the finish page, reading the call room from the
 * window manager. signIn resets the static audio state, which outlives each test.
 */
package com.jt.iwala.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.audio.ui.AudioRoomCreateActivity;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.Store;

import io.agora.AgoraAPI;
import io.agora.AgoraAPIOnlySignal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The other version of the order screen and of the call service (audio.*), started and bound as the code allows. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionServiceTest {
    private AudioHandlers audio;
    private Store.User me;

    @Before
    public void signIn() {
        // Every MediaPlayer source reports a 1000 ms duration with no preparation delay, so
        // playback can run to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AudioMediaUtils and AudioHelper keep static state, which would otherwise carry the
        // previous test's player, status and speaker setting.
        AudioMediaUtils.release();
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        AudioHelper.speakerOn = false;
        audio = TestSupport.server().area(AudioHandlers.class);
        // The phone ends in nanoTime % 10000 + 10000, for example 1360000 followed by 14321, so
        // each run gets a new account; get_uid then picks that user from the store.
        me = TestSupport.server().store.user(TestSupport.login("1360000" + (System.nanoTime() % 10000 + 10000)).getUser().get_uid());
        me.poster = "file:///me.jpg";
    }

    private static List<View> windows() {
        // Views added to the application's window manager; the service shows its call room there,
        // not in an activity.
        return ((ShadowWindowManagerImpl) Shadow.extract(HeydoApplication.instance.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void orderScreenOpensAnOrderWithAPicture() throws Exception {
        AudioRoomCreateActivity create = Robolectric.buildActivity(AudioRoomCreateActivity.class).setup().get();
        LinearLayout pictures = (LinearLayout) create.findViewById(R.id.private_image_container);
        // The container starts with one child, the tile that is tapped later to add a picture.
        TestSupport.await(() -> pictures.getChildCount() == 1);
        create.findViewById(R.id.button_record).performClick();
        // The record screen's result comes back as RESULT_CANCELED but still carries recordurl;
        // the order opened next has that url, as checked below.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("recordurl", "file:///intro.mp3"));
        create.findViewById(R.id.button_is_hang).performClick();
        // button_is_hang opens the order on the server; the wait covers the request round trip.
        TestSupport.await(() -> audio.orderOf(me.uid) != null && audio.orderOf(me.uid).open);
        assertEquals("file:///intro.mp3", audio.orderOf(me.uid).recordUrl);

        File album = new File(create.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(album)) {
            // A small real PNG for the picker to return.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pictures.getChildAt(0).performClick();
        // Two dialogs in turn: btn_one in the first, then btn_two in the next one shown, after
        // which the picker is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        Intent preview = shadowOf(create).getNextStartedActivityForResult().intent;
        // The picked file is written as temp.jpg in the files dir before the preview's result is
        // delivered.
        TestSupport.await(() -> new File(create.getFilesDir(), "temp.jpg").isFile());
        // Price 30 from the preview sends the upload; the server's picture must carry that price,
        // and the container grows to two children.
        shadowOf(create).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("picture_price", 30));
        TestSupport.await(() -> audio.picturesOf(me.uid).size() == 1);
        TestSupport.awaitRequests();
        assertEquals(30, audio.picturesOf(me.uid).get(0).price);
        assertEquals(2, pictures.getChildCount());

        // the order is cancelled, then the session ends: opening it again fails, and the screen keeps it closed
        create.findViewById(R.id.button_is_hang).performClick();
        // The second tap cancels, and after the answer the server order is closed.
        TestSupport.awaitRequests();
        assertFalse(audio.orderOf(me.uid).open);
        // Ends this device's server session, so the next tap's request fails and the button keeps
        // the str_gonna_order text.
        TestSupport.server().store.logout(DeviceUtils.getGuid());
        create.findViewById(R.id.button_is_hang).performClick();
        TestSupport.awaitRequests();
        assertEquals(create.getString(R.string.str_gonna_order),
                ((TextView) create.findViewById(R.id.button_is_hang)).getText().toString());
    }

    @Test
    public void boundServiceRunsAnAnsweredCallToItsEnd() {
        Store.User guest = TestSupport.server().store.addUser("1350000" + (System.nanoTime() % 10000 + 10000), "pw");
        guest.nickname = "客人";
        guest.poster = "file:///guest.jpg";
        guest.diamond = 100;
        // An order priced 10, the amount the finish page later shows as bonus.
        AudioHandlers.Order order = audio.openOrder(me.uid, 10, "file:///intro.mp3");
        // The server sees the guest as calling this order.
        order.call = new AudioHandlers.Call(guest.uid);
        // The signal-only AgoraAPI, whose currentChannel is checked after answering.
        AgoraAPIOnlySignal signal = (AgoraAPIOnlySignal) AgoraAPI.getInstance(null, null);
        AudioHelper.loginSignal();
        // The signal login must be online before the service handles invites.
        TestSupport.await(AudioHelper::isOnline);
        AudioService.AudioBinder binder = (AudioService.AudioBinder) Robolectric.buildService(AudioService.class)
                .create().get().onBind(new Intent());

        // Marks the call as incoming before the invite, so the room offers an answer button.
        AudioHelper.isIncoming = true;
        binder.onInviteReceived(order.id, guest.uid);
        // The invite adds the call room as the first window.
        View room = windows().get(0);
        TestSupport.await(() -> "客人".equals(((TextView) room.findViewById(R.id.audio_room_user_name)).getText().toString()));
        assertEquals("邀请通话中", ((TextView) room.findViewById(R.id.tv_audio_room_status)).getText().toString());
        TestSupport.awaitRequests(); // the order too (answering reads it), not only the caller's name
        room.findViewById(R.id.button_answer).performClick();
        // Answering starts the call on the server and joins the channel named by the order id.
        TestSupport.await(() -> order.call.startMs > 0 && order.id.equals(signal.currentChannel()));
        binder.onCallingOrRinging(order.id);
        assertTrue(binder.isInCall());
        assertEquals(View.VISIBLE, room.findViewById(R.id.button_layout1).getVisibility());
        room.findViewById(R.id.button_hang_free).performClick();
        // button_hang_free switches the speaker on.
        assertTrue(AudioHelper.speakerOn);

        // The guest leaving the channel ends the call: the finish page shows the order price 10 as
        // bonus, and the server clears order.call.
        binder.onChannelLeave(guest.uid);
        TestSupport.await(() -> room.findViewById(R.id.finish_paged).getVisibility() == View.VISIBLE);
        assertEquals("10", ((TextView) room.findViewById(R.id.tv_bonus)).getText().toString());
        assertNull(order.call);
        room.findViewById(R.id.btn_got_it).performClick();
        // btn_got_it removes the room window and broadcasts ACTION_CALL_FINISHED.
        assertTrue(windows().isEmpty());
        assertEquals(AgoraActions.ACTION_CALL_FINISHED, lastBroadcast().getAction());
    }

    private static Intent lastBroadcast() {
        // All broadcasts sent through the application so far; the last one is the newest, and an
        // empty list would throw.
        List<Intent> sent = shadowOf(HeydoApplication.instance).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
