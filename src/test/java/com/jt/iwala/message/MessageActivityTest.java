/*
 * Tests the conversation list, shown by MessageActivity and by MessageFragment inside a plain
 * FragmentActivity host. Messages injected through TIMManager drive the list. Rows show the latest
 * text and an unread count, clicking a row starts ChatActivity and clears the unread count, and
 * the context menu deletes a conversation. Peers with no server account, or whose profile request
 * fails, are left out. Deleting a friend removes that row while other conversations stay in
 * TIMManager. Group messages never add a row.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.message.friend.FriendManager;
import com.jt.iwala.message.im.ChatActivity;
import com.jt.iwala.message.ui.InfoActivity;
import com.jt.iwala.message.ui.MessageActivity;
import com.jt.iwala.server.Store;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Builds each adapter row fresh and returns the first whose tv_name matches, or null. The
     * row's adapter position is stored under the R.id.listview tag so callers can click it or find
     * its laid-out child. Callers here use the result directly, with no null check.
     */
    private static View row(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (nickname.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                row.setTag(R.id.listview, i);
                return row;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsConversationsUpdatesOnArrivalAndOpensTheChat() {
        Store.User me = Chats.login("我");
        Store.User amy = Chats.add("阿美");
        Store.User bob = Chats.add("阿宝");
        TIMManager.getInstance().deliverIncoming(amy.uid, Chats.text("你好"));

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // A row can appear before its profile and last message are filled in, so the await checks
        // both the count and the description.
        TestSupport.await(() -> list.getAdapter().getCount() == 1 && "你好".equals(text(row(list, "阿美"), R.id.tv_info_desc)));
        assertEquals("1", text(row(list, "阿美"), R.id.num_unread));
        assertEquals(View.VISIBLE, row(list, "阿美").findViewById(R.id.icon_strange).getVisibility());

        TIMManager.getInstance().deliverIncoming(bob.uid, Chats.text("在吗"));
        // A second message from the same peer must raise her unread count to 2 without adding a
        // row, so two peers give exactly two rows.
        TIMManager.getInstance().deliverIncoming(amy.uid, Chats.text("[开心]"));
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("在吗", text(row(list, "阿宝"), R.id.tv_info_desc));
        assertEquals("2", text(row(list, "阿美"), R.id.num_unread));

        int position = (Integer) row(list, "阿美").getTag(R.id.listview);
        // Clicking by adapter position must start ChatActivity for amy and reset her
        // conversation's unread count in TIMManager to zero.
        list.performItemClick(null, position, position);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(amy.uid, ((UserEntity) chat.getSerializableExtra("peer_info")).get_uid());
        assertEquals(0, TIMManager.getInstance().getConversation(TIMConversationType.C2C, amy.uid).getUnreadMessageNum());

        activity.findViewById(R.id.goto_new_fans_container).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.await(() -> list.getChildCount() == 2); // the two last messages came within one second
        // getChildAt only reaches laid-out views, which is why the two attached children are
        // awaited first; the stored adapter position is used as the child index.
        activity.openContextMenu(list.getChildAt((Integer) row(list, "阿美").getTag(R.id.listview)));
        // Item 0 of the context menu must delete amy's conversation, leaving bob's first in
        // TIMManager.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(bob.uid, TIMManager.getInstance().getConversationByIndex(0).getPeer());
    }

    @Test
    public void aConversationWithADeletedAccountIsLeftOutAndARemovedFriendsConversationIsDeleted() {
        Chats.login("我");
        Store.User amy = Chats.add("阿美");
        TIMManager.getInstance().deliverIncoming(amy.uid, Chats.text("你好"));
        TIMManager.getInstance().deliverIncoming("99999999", Chats.text("我的账号已注销")); // no such account on the server
        // The list must never show a row for that peer, so the list holds only amy's row.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        TestSupport.await(() -> list.getAdapter().getCount() == 1 && "你好".equals(text(row(list, "阿美"), R.id.tv_info_desc)));
        // Arrives while the list is already showing, so it goes through the update path rather
        // than the first load. awaitRequests lets the failing request finish before the count is
        // checked.
        TIMManager.getInstance().deliverIncoming("99999998", Chats.text("我也注销了")); // its profile request fails
        TestSupport.awaitRequests();
        assertEquals(1, list.getAdapter().getCount());

        // Removing the friend must drop her row and her conversation. The two conversations with
        // unknown peers remain, hence 2, and neither of them is amy's.
        FriendManager.getInstance().deleteFriend(activity, amy.uid, () -> { });
        TestSupport.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(2, TIMManager.getInstance().getConversationCount());
        assertNotEquals(amy.uid, TIMManager.getInstance().getConversationByIndex(0).getPeer());
        assertNotEquals(amy.uid, TIMManager.getInstance().getConversationByIndex(1).getPeer());
    }
    @Test
    public void theMessageTabListsConversationsAndOpensNewFans() {
        Chats.login("我");
        Store.User amy = Chats.add("阿美");
        TIMManager.getInstance().deliverIncoming(amy.uid, Chats.text("晚上好"));
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().visible().get();
        // commitNow attaches the fragment synchronously, so its list view can be looked up at
        // once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new com.jt.iwala.message.ui.MessageFragment()).commitNow();
        ListView list = (ListView) host.findViewById(R.id.listview);
        TestSupport.await(() -> list.getAdapter().getCount() == 1 && "晚上好".equals(text(row(list, "阿美"), R.id.tv_info_desc)));
        // A group message from the same sender must not add a row. awaitRequests gives any
        // follow-up request time to finish before the count is checked.
        TIMManager.getInstance().deliverIncoming(TIMConversationType.Group, "live_1", amy.uid, Chats.text("主播好"));
        TestSupport.awaitRequests();
        assertEquals(1, list.getAdapter().getCount());
        host.findViewById(R.id.goto_new_fans_container).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
