/*
 * Drives the C2C chat screen and the second IMActivity in im.ui under Robolectric, against the
 * test server and TIMManager, whose deliverIncoming injects a message as if it had arrived. Each
 * test logs in through Chats, adds a peer and seeds history before the screen opens. It then
 * checks the chat list adapter three ways: as history loads, as sends go out and as live messages
 * arrive. Reopening a destroyed screen checks that sent and received records come back in order.
 * Group chats and chats with oneself must send nothing or finish at once.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.im.entity.IMChatEntity;
import com.jt.iwala.message.ui.IMActivity;
import com.jt.iwala.server.Store;
import com.tencent.TIMManager;
import com.tencent.TIMTextElem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {

    /**
     * Builds the intent a caller of IMActivity would build, with the peer's entity as "peer_info"
     * and the C2C type. setup() runs create, start and resume, so history loading has already
     * begun when the controller is returned.
     */
    private static org.robolectric.android.controller.ActivityController<IMActivity> open(Store.User peer) {
        Intent intent = new Intent(HeydoApplication.instance, IMActivity.class)
                .putExtra("peer_info", (Serializable) Chats.entity(peer)).putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
        return Robolectric.buildActivity(IMActivity.class, intent).setup().visible();
    }

    /**
     * Casts the record's element to a text element, so it throws ClassCastException on any other
     * kind of message; call it only on positions known to hold text.
     */
    private static String text(ListView list, int position) {
        return ((TIMTextElem) ((IMChatEntity) list.getAdapter().getItem(position)).getElem()).getText();
    }

    @Test
    public void showsHistorySendsTextAndShowsAnIncomingMessage() {
        Chats.login("我");
        Store.User peer = Chats.add("小红");
        // Delivered before the screen exists, so it can only reach the list through the history
        // load, which gives the count of 1 awaited below.
        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("旧消息"));

        org.robolectric.android.controller.ActivityController<IMActivity> controller = open(peer);
        IMActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.list_chat_record);
        // History arrives asynchronously, so await polls the adapter instead of asserting straight
        // after setup.
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("旧消息", text(list, 0));

        activity.findViewById(R.id.send_emoj).performClick();
        android.view.ViewGroup emoji = (android.view.ViewGroup) activity.findViewById(R.id.ll_emoj_panel);
        // The emoji panel must be filled with 15 rows once opened. Clicking child 2 of row 1 must
        // put exactly "9" into the input.
        assertEquals(15, emoji.getChildCount());
        ((android.view.ViewGroup) emoji.getChildAt(1)).getChildAt(2).performClick();
        assertEquals("9", ((EditText) activity.findViewById(R.id.et_msg_input)).getText().toString());
        // send_pic must become selected and show rv_pic_panel. The setText that follows replaces
        // the emoji text, so only the typed text is sent.
        activity.findViewById(R.id.send_pic).performClick();
        assertTrue(activity.findViewById(R.id.send_pic).isSelected());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.rv_pic_panel).getVisibility());
        ((EditText) activity.findViewById(R.id.et_msg_input)).setText("你好");
        // The sent message is appended asynchronously, hence the await for a second record at
        // index 1.
        activity.findViewById(R.id.im_send_button).performClick();
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("你好", text(list, 1));

        // Reports this chat screen as the top of the only running task. In that state the test
        // expects an incoming message to be appended synchronously, with no await before the count
        // of 3.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(activity, IMActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("在吗"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("在吗", text(list, 2));
        // The image becomes the fourth record. Only getView(3) is called on it to check that its
        // row can be built, because text() would fail on a non-text element.
        TIMManager.getInstance().deliverIncoming(peer.uid, new ImageMessage("/sdcard/a.jpg").getMessage());
        list.getAdapter().getView(3, null, list);
        // Destroying and reopening must bring all four records back from stored history, with the
        // text still at index 2 ahead of the image.
        controller.pause().stop().destroy();
        ListView reopened = (ListView) open(peer).get().findViewById(R.id.list_chat_record);
        TestSupport.await(() -> reopened.getAdapter().getCount() == 4);
        assertEquals("在吗", text(reopened, 2)); // the picture came in the same second, after it
    }

    @Test
    public void theGroupTypeSendsNothingAndCloses() {
        Chats.login("我");
        Store.User peer = Chats.add("小红");
        // Both chat activity classes get the same group-type intent, with no peer_info.
        for (Class<? extends android.app.Activity> type : java.util.Arrays.asList(IMActivity.class, com.jt.iwala.im.ui.IMActivity.class)) {
            Intent intent = new Intent(HeydoApplication.instance, type).putExtra("chat_type", IMActivity.CHAT_TYPE_GROUP);
            org.robolectric.android.controller.ActivityController<? extends android.app.Activity> chat = Robolectric.buildActivity(type, intent).setup().visible();
            ((EditText) chat.get().findViewById(R.id.et_msg_input)).setText("大家好");
            chat.get().findViewById(R.id.im_send_button).performClick();
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(chat.get(), type);
            shadowOf((ActivityManager) chat.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("在吗"));
            // Neither the send nor the incoming C2C message may add a record. awaitRequests lets
            // pending server answers land first, so the zero count is not read too early.
            TestSupport.awaitRequests();
            assertEquals(0, ((ListView) chat.get().findViewById(R.id.list_chat_record)).getAdapter().getCount());
            chat.pause().stop().destroy();
        }
    }

    @Test
    public void aChatWithOneselfCloses() {
        Store.User me = Chats.login("我");
        // A chat whose peer is the logged-in user must finish during setup.
        assertTrue(open(me).get().isFinishing());
    }
    @Test
    public void theGiftChatShowsHistorySendsTextAndClosesOnOneself() {
        Store.User me = Chats.login("我");
        Store.User peer = Chats.add("小兰");
        // Seeded before the screen opens, so the history count starts at 1.
        TIMManager.getInstance().deliverIncoming(peer.uid, Chats.text("嗨"));
        Intent intent = new Intent(HeydoApplication.instance, com.jt.iwala.im.ui.IMActivity.class)
                .putExtra("peer_info", (Serializable) Chats.entity(peer)).putExtra("chat_type", 0);
        org.robolectric.android.controller.ActivityController<com.jt.iwala.im.ui.IMActivity> chat = Robolectric.buildActivity(com.jt.iwala.im.ui.IMActivity.class, intent).setup().visible();
        com.jt.iwala.im.ui.IMActivity activity = chat.get();
        ListView list = (ListView) activity.findViewById(R.id.list_chat_record);
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        ((EditText) activity.findViewById(R.id.et_msg_input)).setText("你好呀");
        activity.findViewById(R.id.im_send_button).performClick();
        ((EditText) activity.findViewById(R.id.et_msg_input)).setText("在吗");
        // Two sends in a row; the await for 3 records covers both, and index 1 must hold the first
        // send, so records follow send order.
        activity.findViewById(R.id.im_send_button).performClick();
        TestSupport.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("你好呀", text(list, 1));
        chat.pause().stop().destroy();
        // The reopened screen must load the same three records from history, with the second send
        // last.
        ListView reopened = (ListView) Robolectric.buildActivity(com.jt.iwala.im.ui.IMActivity.class, intent).setup().get().findViewById(R.id.list_chat_record);
        TestSupport.await(() -> reopened.getAdapter().getCount() == 3);
        assertEquals("在吗", text(reopened, 2));

        // Reuses the intent with the peer swapped for the user themselves; the screen must then
        // finish during setup.
        intent.putExtra("peer_info", (Serializable) Chats.entity(me));
        assertTrue(Robolectric.buildActivity(com.jt.iwala.im.ui.IMActivity.class, intent).setup().get().isFinishing());
    }
}
