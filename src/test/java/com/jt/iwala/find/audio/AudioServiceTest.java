/*
 * Runs AudioService call flows end to end against the test server, the signalling double and the
 * RTC and IM doubles. @Before opens a 10-a-minute order for a host and makes a guest with 100
 * diamonds, and signInAs logs the app in as one side and binds the service. Each test then plays
 * the other phone through signal.peer* and the RTC stream messages, and reads the call screen from
 * the overlay windows that AudioTests tracks. The five tests cover the caller's billing, minimize
 * and hang-up; the host answering and adding a picture; low balance and refusal; picture unlocking
 * and service teardown; and hanging up a ringing call.
 */
package com.jt.iwala.find.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioPrivatePicHelper;
import com.jt.iwala.message.CustomMessage;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.Store;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMUser;
import com.tencent.TIMValueCallBack;

import io.agora.AgoraAPI;
import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Test server's audio state, shared with the service through the server, so tests can change
     * orders and calls directly.
     */
    private AudioHandlers audio;
    private Store.User host;
    private Store.User guest;
    private AudioHandlers.Order order;
    private AgoraAPIOnlySignal signal;
    /**
     * Set by signInAs; the picture test destroys it to check that billing stops.
     */
    private ServiceController<AudioService> service;

    @Before
    public void openAnOrder() {
        audio = AudioTests.audio();
        host = AudioTests.newUser("主播", 0);
        guest = AudioTests.newUser("客人", 100);
        order = audio.openOrder(host.uid, 10, "file:///intro.mp3");
        // The signalling instance is the test double that plays the other phone through
        // peerInvites, peerAccepts, peerRefuses and peerLeaves.
        signal = (AgoraAPIOnlySignal) AgoraAPI.getInstance(HeydoApplication.instance, AgoraActions.APP_ID);
    }

    /** Signs the app in (server, signalling, IM) and binds the call service, as the main screen does. */
    private AudioService.AudioBinder signInAs(Store.User user) {
        AudioTests.signIn(user);
        // Logs out any earlier signalling session first, so loginSignal signs in as this user.
        signal.logout();
        AudioHelper.loginSignal();
        TIMUser timUser = new TIMUser();
        timUser.setIdentifier(user.uid);
        // The IM login gives the message checks a logged-in user; its callbacks are left empty.
        TIMManager.getInstance().login(1, timUser, "sig", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess() {
            }
        });
        // The service is created only after signalling is online, as on the main screen.
        TestSupport.await(AudioHelper::isOnline);
        service = Robolectric.buildService(AudioService.class).create();
        return (AudioService.AudioBinder) service.get().onBind(new Intent());
    }

    /**
     * The first overlay window, which is the call screen or, while minimized, its bubble; the
     * helpers below all act on it.
     */
    private View room() {
        return AudioTests.windows().get(0);
    }

    private String text(int id) {
        return ((TextView) room().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        room().findViewById(id).performClick();
    }

    /**
     * Reads up to 10 messages of the C2C conversation with peer.
     */
    private List<TIMMessage> messagesWith(String peer) {
        List<TIMMessage> out = new ArrayList<>();
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer).getMessage(10, null,
                new TIMValueCallBack<List<TIMMessage>>() {
                    @Override
                    public void onSuccess(List<TIMMessage> messages) {
                        out.addAll(messages);
                    }

                    @Override
                    public void onError(int code, String desc) {
                    }
                });
        // The callback runs on the main looper, so it is idled before returning; the list stays
        // empty if nothing arrives.
        ShadowLooper.idleMainLooper();
        return out;
    }

    @Test
    public void callerTalksPaysEveryMinuteAndHangsUp() {
        signInAs(guest);
        // Calls the host from the guest's side; the call screen appears as an overlay window.
        new AudioHelper(HeydoApplication.instance, null).callUser(order.id, host.uid);
        TestSupport.await(() -> AudioTests.windows().size() == 1 && "主播".equals(text(R.id.audio_room_user_name)));
        assertEquals("正在呼叫中", text(R.id.tv_audio_room_status));
        assertTrue(signal.hasInvited(order.id, host.uid));

        // the host's phone answers the call: the server starts it, the signalling tells the caller
        order.call.startMs = System.currentTimeMillis();
        signal.peerAccepts(order.id, host.uid, 0);
        // Accepting charges the first minute at once: 100 − 10 = 90.
        TestSupport.await(() -> guest.diamond == 90);
        assertEquals(AudioHelper.AudioStatus.TALKING, AudioHelper.status);
        assertEquals(View.VISIBLE, room().findViewById(R.id.button_layout1).getVisibility());

        // Mute silences the remote side and close-mic silences the local side on the RTC engine.
        click(R.id.button_mute);
        click(R.id.button_close_mic);
        assertTrue(RtcEngine.current().isRemoteAudioMuted());
        assertTrue(RtcEngine.current().isLocalAudioMuted());
        // 61 seconds pass the first minute, so a second minute is charged, 90 − 10 = 80, and the
        // timer reads 01:0x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestSupport.await(() -> guest.diamond == 80);
        assertTrue(text(R.id.audio_room_price), text(R.id.audio_room_price).matches("01:0\\d"));

        View roomView = room();
        // Minimizing swaps the call screen for a bubble, so there is still one window.
        click(R.id.button_minimize);
        assertEquals(1, AudioTests.windows().size());
        // the bubble is dragged, then tapped: the call screen comes back where it was, not moved with it
        View bubble = AudioTests.windows().get(0);
        // Drags the bubble by (100, 200); the restored call screen must keep its own position at
        // 0,0.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 210, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 210, 0));
        bubble.performClick();
        assertEquals(roomView, room());
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) roomView.getLayoutParams();
        assertEquals(0, position.x);
        assertEquals(0, position.y);

        // Hanging up after two minutes shows the finish page with a bonus of 20, credits the host
        // 20 tickets, clears the server call and sends the host a success message.
        click(R.id.button_hang_up);
        TestSupport.await(() -> room().findViewById(R.id.finish_paged).getVisibility() == View.VISIBLE);
        assertEquals("20", text(R.id.tv_bonus));
        assertEquals(20, host.ticket);
        assertNull(order.call);
        TIMMessage record = messagesWith(host.uid).get(0);
        assertEquals(CustomMessage.Type.TYPE_SUCCESS, new CustomMessage(record).getType());

        // Dismissing the finish page removes every window and frees the helper for the next call.
        click(R.id.btn_got_it);
        assertTrue(AudioTests.windows().isEmpty());
        assertEquals(AudioHelper.AudioStatus.FREE, AudioHelper.status);
    }

    @Test
    public void hostAnswersAddsAPictureAndThePeerLeaves() throws Exception {
        AudioService.AudioBinder binder = signInAs(host);
        // The server call must exist before the invite arrives, as it would after the guest's
        // phone called.
        order.call = new AudioHandlers.Call(guest.uid);
        signal.peerInvites(order.id, guest.uid, 0);
        TestSupport.await(() -> AudioTests.windows().size() == 1 && "客人".equals(text(R.id.audio_room_user_name)));
        // The incoming call shows the guest's name, the invited status and the answer button.
        assertEquals("邀请通话中", text(R.id.tv_audio_room_status));
        assertEquals(View.VISIBLE, room().findViewById(R.id.button_answer).getVisibility());
        // the order's info (its price) has arrived: the answer joins the order's room
        TestSupport.await(() -> "10钻石/分钟".equals(text(R.id.audio_room_price)));

        // Answering starts the server call, joins the signalling channel named after the order id
        // and marks the binder's call active.
        click(R.id.button_answer);
        TestSupport.await(() -> AudioHelper.status == AudioHelper.AudioStatus.TALKING);
        assertTrue(order.call.startMs > 0);
        assertEquals(order.id, signal.currentChannel());
        assertTrue(binder.isCallActive());

        // the host adds a paid picture during the call (the main screen uploads it and hands it over)
        AudioPrivatePicHelper.PicItem item = new AudioPrivatePicHelper.PicItem();
        item.entity.picture_url = "file:///new.jpg";
        item.entity.price = 20;
        // addPicture saves the picture on the server with its price and sends it to the guest as
        // an RTC stream message whose data holds the URL.
        binder.addPicture(item);
        TestSupport.await(() -> audio.picturesOf(host.uid).size() == 1);
        assertEquals(20, audio.picturesOf(host.uid).get(0).price);
        List<byte[]> sent = RtcEngine.current().sentStreamMessages();
        JSONObject added = new JSONObject(new String(sent.get(sent.size() - 1)));
        assertEquals("file:///new.jpg", added.getJSONObject("data").getString("picture_url"));

        // When the guest leaves, the call ends from the host's side; only the first minute was
        // charged, so the bonus is 10 and the guest keeps 90.
        signal.peerLeaves(guest.uid, 0);
        TestSupport.await(() -> room().findViewById(R.id.finish_paged).getVisibility() == View.VISIBLE);
        // the first minute is settled when the call ends
        assertEquals("10", text(R.id.tv_bonus));
        assertEquals(90, guest.diamond);
        assertEquals("收入金币", text(R.id.str_bonus));
    }

    @Test
    public void lowBalanceAsksToChargeAndRefusalEndsTheCall() {
        // 25 diamonds leave 15 after the first minute, which brings up the low-balance dialog as a
        // second window.
        guest.diamond = 25;
        signInAs(guest);
        new AudioHelper(HeydoApplication.instance, null).callUser(order.id, host.uid);
        TestSupport.await(() -> AudioTests.windows().size() == 1 && "主播".equals(text(R.id.audio_room_user_name)));
        order.call.startMs = System.currentTimeMillis();
        signal.peerAccepts(order.id, host.uid, 0);
        // 15 left after the first minute: less than three minutes
        TestSupport.await(() -> AudioTests.windows().size() == 2);
        TextView message = (TextView) AudioTests.windows().get(1).findViewById(R.id.dialog_toast_message);
        assertEquals("您的账户余额所剩不多，还可以通话3分钟", message.getText().toString());
        // Agreeing broadcasts ACTION_OPEN_CHARGE and closes the dialog, which leaves one window.
        AudioTests.windows().get(1).findViewById(R.id.dialog_toast_positive_btn).performClick();
        Intent charge = AudioTests.lastBroadcast();
        assertEquals(AgoraActions.ACTION_OPEN_CHARGE, charge.getAction());
        assertEquals(1, AudioTests.windows().size());

        AudioTests.windows().get(0).performClick();
        click(R.id.button_hang_up);
        TestSupport.await(() -> room().findViewById(R.id.finish_paged).getVisibility() == View.VISIBLE);
        click(R.id.btn_got_it);

        // a second call is refused by the host
        new AudioHelper(HeydoApplication.instance, null).callUser(order.id, host.uid);
        TestSupport.await(() -> AudioTests.windows().size() == 1 && "主播".equals(text(R.id.audio_room_user_name)));
        // A refusal closes the call screen, shows a toast and leaves a refuse message as the
        // latest one to the host.
        signal.peerRefuses(order.id, host.uid, 0);
        TestSupport.await(() -> AudioTests.windows().isEmpty());
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(CustomMessage.Type.TYPE_REFUSE, new CustomMessage(messagesWith(host.uid).get(0)).getType());
    }

    @Test
    public void guestUnlocksThePaidPictureTheHostAdds() throws Exception {
        // A free picture exists before the call; it starts locked and unlocks later on its own
        // countdown.
        audio.picturesOf(host.uid).add(new AudioHandlers.Picture("file:///free.jpg", 0));
        signInAs(guest);
        new AudioHelper(HeydoApplication.instance, null).callUser(order.id, host.uid);
        TestSupport.await(() -> AudioTests.windows().size() == 1 && "主播".equals(text(R.id.audio_room_user_name)));
        order.call.startMs = System.currentTimeMillis();
        signal.peerAccepts(order.id, host.uid, 0);
        TestSupport.await(() -> guest.diamond == 90);

        // the host's phone adds a paid picture at 20 (the server keeps it, the data stream tells the guest);
        // the guest looks at its price and cancels, then the host asks 30 for it
        String added = "{\"messageType\":\"1\",\"data\":{\"price\":%d,\"picture_url\":\"file:///paid.jpg\"}}";
        audio.picturesOf(host.uid).add(new AudioHandlers.Picture("file:///paid.jpg", 20));
        // Sent on stream 1 from the host's uid, and delivered only after the main looper is idled.
        RtcEngine.current().peerSendsStreamMessage(Integer.parseInt(host.uid), 1, String.format(added, 20).getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView pictures = (RecyclerView) room().findViewById(R.id.private_image_recycle);
        // The list is measured and laid out by hand so its holders exist; row 1 is the paid
        // picture.
        pictures.measure(0, 0);
        pictures.layout(0, 0, 1000, 200);
        pictures.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.root_view).performClick();
        // The price dialog opens as window 1, and cancelling it leaves the picture locked.
        AudioTests.windows().get(1).findViewById(R.id.dialog_toast_negative_btn).performClick();
        // The same URL sent again at 30 replaces the entry at index 1, so the list still has two
        // items.
        audio.picturesOf(host.uid).set(1, new AudioHandlers.Picture("file:///paid.jpg", 30));
        RtcEngine.current().peerSendsStreamMessage(Integer.parseInt(host.uid), 1, String.format(added, 30).getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        pictures.measure(0, 0);
        pictures.layout(0, 0, 1000, 200);
        assertEquals(2, pictures.getAdapter().getItemCount());
        pictures.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.root_view).performClick();
        View dialog = AudioTests.windows().get(1);
        assertEquals("确定花费30金币解锁这张图片吗？",
                ((TextView) dialog.findViewById(R.id.dialog_toast_message)).getText().toString());
        // Confirming unlocks at 30: 90 − 30 = 60, the server records the URL in the call's
        // unlocked set, and a messageType 2 notice naming the picture goes out on the stream.
        dialog.findViewById(R.id.dialog_toast_positive_btn).performClick();
        TestSupport.await(() -> "解锁成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(60, guest.diamond);
        assertTrue(order.call.unlocked.contains("file:///paid.jpg"));
        List<byte[]> sent = RtcEngine.current().sentStreamMessages();
        JSONObject unlocked = new JSONObject(new String(sent.get(sent.size() - 1)));
        assertEquals(2, unlocked.getInt("messageType"));
        assertEquals("file:///paid.jpg", unlocked.getString("picture_url"));
        // the free one is still locked: the viewer gets the unlocked one alone, at its place in that list
        pictures.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.root_view).performClick();
        // Position 0 counts within the unlocked list alone, because the free picture is still
        // locked at this point.
        assertEquals(0, AudioTests.lastBroadcast().getIntExtra("pic_position", -1));
        AudioTests.windows().get(0).performClick();

        // the free picture unlocks by itself after its countdown (100 s for the first one)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        pictures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_view).performClick();
        Intent view = AudioTests.lastBroadcast();
        assertEquals(AgoraActions.ACTION_VIEW_PICTURES, view.getAction());
        assertEquals(2, view.getStringArrayListExtra("picture_url").size());
        assertFalse(AudioTests.windows().contains(room().findViewById(R.id.finish_paged)));

        // the service goes away during the call: no minute is charged after it
        TestSupport.awaitRequests();
        // Snapshot taken after pending requests finish, so any charge already due is included.
        long left = guest.diamond;
        service.destroy();
        // 121 s would cover two more minutes if billing outlived the service; the balance must not
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        TestSupport.awaitRequests();
        assertEquals(left, guest.diamond);
    }

    @Test
    public void hostHangsUpARingingCallBeforeItsInfoArrives() {
        signInAs(host);
        // The server call is set before the invite, as the guest's phone would have done.
        order.call = new AudioHandlers.Call(guest.uid);
        signal.peerInvites(order.id, guest.uid, 0);
        // the host hangs up as soon as the call screen shows, before the caller's info is back
        while (AudioTests.windows().isEmpty()) {
            // Runs one task at a time and stops as soon as the call screen exists, so the hang-up
            // comes before the caller's info request is answered.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        click(R.id.button_hang_up);
        TestSupport.awaitRequests();
        assertTrue(AudioTests.windows().isEmpty());
        // Hanging up this early still closes the window and clears the server call.
        assertNull(order.call);
        // the ring's 20-minute timeout is over too: nothing is sent to the caller later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        assertTrue(messagesWith(guest.uid).isEmpty());
    }
}
