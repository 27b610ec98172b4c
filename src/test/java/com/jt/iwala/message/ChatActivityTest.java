/*
 * Tests the one-to-one chat screen against TIMManager and the test server. Chats sets up the
 * signed-in user and the peers; open passes the peer as the serialized entity and makes the
 * activity visible; history reads the conversation back from TIMManager, so a test checks what was
 * actually sent, not only what the list shows. List counts are awaited because loading and sending
 * complete through callbacks.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.message.im.AlbumActivity;
import com.jt.iwala.message.im.ChatActivity;
import com.jt.iwala.message.ui.FriendEditActivity;
import com.jt.iwala.server.Store;
import com.tencent.TIMConversationType;
import com.tencent.TIMElemType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static ActivityController<ChatActivity> open(Store.User peer) {
        Intent intent = new Intent(HeydoApplication.instance, ChatActivity.class)
                .putExtra("peer_info", (Serializable) Chats.entity(peer));
        // visible() attaches the activity's window so its views take clicks and touch events as on
        // screen.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().visible();
    }

    /**
     * Fetches up to 50 messages through the callback and waits until some arrive, so it suits only
     * conversations that already hold messages; the tests treat get(0) as the newest one.
     */
    private static List<TIMMessage> history(Store.User peer) {
        List<TIMMessage> result = new ArrayList<>();
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).getMessage(50, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> messages) {
                result.addAll(messages);
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        TestSupport.await(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void loadsHistorySendsTextAndEmojiShowsIncomingAndKeepsTheDraft() {
        Chats.login("我");
        Store.User peer = Chats.add("小红");
        // Delivered before the screen opens, so the single row it yields must come from the
        // history load.
        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("旧消息"));
        ActivityController<ChatActivity> controller = open(peer);
        ChatActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        // The stranger bar shows because the two accounts are not friends; the second test makes
        // them friends and expects it gone.
        TestSupport.await(() -> activity.findViewById(R.id.ll_chat_stranger).getVisibility() == View.VISIBLE);

        EditText input = (EditText) activity.findViewById(R.id.et_msg_input);
        View send = activity.findViewById(R.id.im_send_button);
        // Whitespace-only text keeps send unclickable; a successful send clears the input and adds
        // a row.
        input.setText("   ");
        assertFalse(send.isClickable());
        input.setText("你好");
        assertTrue(send.isClickable());
        send.performClick();
        assertEquals("", input.getText().toString());
        TestSupport.await(() -> list.getAdapter().getCount() == 2);

        activity.findViewById(R.id.send_emoj).performClick();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.vp_emoj);
        TestSupport.await(() -> pager.getChildCount() > 0);
        GridView page = (GridView) pager.getChildAt(0);
        // The first cell of the first emoji page inserts its text code into the input, which is
        // then sent as plain text.
        page.performItemClick(null, 0, 0);
        assertEquals("[开心]", input.getText().toString());
        send.performClick();
        TestSupport.await(() -> list.getAdapter().getCount() == 3);
        // The newest message in history must be the emoji text, proving it reached the
        // conversation and not only the list.
        assertEquals("[开心]", ((com.tencent.TIMTextElem) history(peer).get(0).getElement(0)).getText());

        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("在吗"));
        // Checked without waiting: a message arriving while the screen is open adds its row during
        // deliverIncoming.
        assertEquals(4, list.getAdapter().getCount());

        input.setText("没写完");
        // The unsent text survives destroying the screen and is put back when a new screen opens
        // for the same peer.
        controller.pause().stop().destroy();
        ChatActivity again = open(peer).get();
        assertEquals("没写完", ((EditText) again.findViewById(R.id.et_msg_input)).getText().toString());
    }

    @Test
    public void sendsVoiceAndPictureAndFriendsGetTheMenu() throws Exception {
        Store.User me = Chats.login("我");
        Store.User peer = Chats.add("小明");
        // Friendship is added in both directions so each side sees the other as a friend.
        TIMFriendshipManager.getInstance().addFriendFor(peer.uid, me.uid);
        TIMFriendshipManager.getInstance().addFriendFor(me.uid, peer.uid);
        ChatActivity activity = open(peer).get();
        ListView list = (ListView) activity.findViewById(R.id.list);

        View recorder = activity.findViewById(R.id.audio);
        long now = SystemClock.uptimeMillis();
        // Both events carry the same event time, so any held duration comes from the 1.1 s real
        // sleep between them, not from the timestamps.
        recorder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(1100);
        recorder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(TIMElemType.Sound, history(peer).get(0).getElement(0).getType());

        // A real, empty file whose Uri is handed back as the album's pick.
        File picture = File.createTempFile("pic", ".jpg");
        activity.findViewById(R.id.send_pic).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The Intent is resolved through the package manager to prove it reaches AlbumActivity,
        // whatever form it takes.
        assertEquals(AlbumActivity.class.getName(), activity.getPackageManager().resolveActivity(album, 0).activityInfo.name);
        AlbumActivity picker = Robolectric.buildActivity(AlbumActivity.class, new Intent(album)).setup().get();
        // The album's own started Intent is answered with the file Uri, then the album's result
        // code and Intent go back to the chat as the answer to its request.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(activity).receiveResult(album, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(TIMElemType.Image, history(peer).get(0).getElement(0).getType());

        // With the accounts now friends, the stranger bar is gone and the third view in the title
        // bar opens the friend editor.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_chat_stranger).getVisibility());
        ((android.view.ViewGroup) activity.findViewById(R.id.chat_title)).getChildAt(2).performClick();
        assertEquals(FriendEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
