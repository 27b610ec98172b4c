/*
 * Drives the audience live-room screen end to end under Robolectric, against the in-process server
 * state reached through LiveUsers, Store and LiveHandlers. Each test seeds users and a room, then
 * puts the room into LiveRoomInfo through enter and builds AvActivity. It then clicks views and
 * either advances the main looper with idle or polls with TestSupport.await until the server state
 * and the screen agree. The helpers chat and text read what the screen renders, so the asserts
 * compare rendered strings. The last test goes through FcMainActivity.enterRoom instead, checking
 * the own-room and ban guards before the room screen starts.
 */
package com.jt.iwala.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.R;
import org.robolectric.shadows.ShadowAlertDialog;
import com.jt.iwala.main.FcMainActivity;
import com.jt.iwala.live.room.LiveForbidManager;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.LiveEntity;
import com.jt.iwala.core.manager.RoomStateManager;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.model_new.LiveRoomInfo;
import com.jt.iwala.live.gift.GiftManager;
import com.jt.iwala.live.live.AvActivity;
import com.jt.iwala.live.live.GameOverActivity;
import com.jt.iwala.server.LiveHandlers;
import com.jt.iwala.server.Store;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvActivityTest {

    /** What FcMainActivity.enterRoom does once its checks pass. */
    private static AvActivity enter(LiveHandlers.Room room, Store.User host) {
        // The build below passes no intent, so these static LiveRoomInfo fields are what name the
        // room and host; setting the avatar to null keeps an earlier test's value from carrying
        // over.
        LiveRoomInfo.setHostUid(host.uid);
        LiveRoomInfo.setHostNickname(host.nickname);
        LiveRoomInfo.setRoomId(room.id);
        LiveRoomInfo.setChatId(room.chatId);
        LiveRoomInfo.setHostAvatar(null);
        // setup runs the activity from create through resume, and visible attaches its window, so
        // views are laid out before a test reads or clicks them.
        return Robolectric.buildActivity(AvActivity.class).setup().visible().get();
    }

    /**
     * Renders each chat row through the adapter with no recycled view, so rows off screen count
     * too; only outer whitespace is trimmed, which is why some expected lines keep a double space
     * inside.
     */
    private static List<String> chat(AvActivity activity) {
        ListView list = activity.findViewById(R.id.av_chat_list);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.msg_content)).getText().toString().trim());
        }
        return texts;
    }

    private static String text(AvActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward by whole seconds, running every delayed task that
     * falls due in that span.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void roomShowsHostMembersChatAndBarrageThenLeavesToTheSummary() {
        Store.User host = LiveUsers.add("主播小美", 20);
        Store.User fan = LiveUsers.add("老粉丝", 15);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, "欢迎来到直播间");
        room.members.add(fan.uid);
        Store.User me = LiveUsers.login("我", 0);
        AvActivity activity = enter(room, host);

        assertEquals("主播小美", text(activity, R.id.av_host_name));
        // Polled rather than asserted at once, since the room's notice line shows up only after
        // later main-thread work.
        TestSupport.await(() -> chat(activity).contains("系统：欢迎来到直播间"));
        // Entering the room adds the logged-in user to the server's member set.
        assertTrue(room.members.contains(me.uid));
        // A minute of looper time lets delayed work and the entry banner run; the head list then
        // holds one entry, even though the member set holds both the fan and the user.
        idle(60);
        RecyclerView heads = activity.findViewById(R.id.av_member_list);
        assertEquals(1, heads.getAdapter().getItemCount());
        assertTrue(chat(activity).contains("直播消息：金光闪闪的贵宾老粉丝  进入了直播间"));
        assertEquals("老粉丝 进入了直播间", text(activity, R.id.enter_room_view_enterer_name));

        ((EditText) activity.findViewById(R.id.av_chat_input)).setText("大家好");
        activity.findViewById(R.id.btn_av_send).performClick();
        TestSupport.await(() -> chat(activity).contains("我：大家好"));
        // A group message carrying a JSON custom element is pushed through TIMManager as if from
        // the fan; the assert right after needs no await, so the chat list takes the message in on
        // this thread.
        TIMMessage incoming = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData("{\"messageTypeKey\":1,\"uid\":\"1\",\"nickname\":\"老粉丝\",\"level\":\"15\",\"message\":\"主播好美\"}".getBytes());
        incoming.addElement(elem);
        com.tencent.TIMManager.getInstance().deliverIncoming(TIMConversationType.Group, room.chatId, fan.uid, incoming);
        assertTrue(chat(activity).contains("老粉丝：主播好美"));

        // The barrage button opens a dialog whose positive button sends the typed text, which then
        // shows in the barrage view as sender and text.
        activity.findViewById(R.id.btn_av_barrage).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_message)).setText("前排围观");
        dialog.findViewById(R.id.dialog_toast_positive_btn).performClick();
        TextView barrage = activity.findViewById(R.id.av_barrage_text);
        TestSupport.await(() -> barrage.getVisibility() == View.VISIBLE);
        assertEquals("我：前排围观", barrage.getText().toString());

        // Closing finishes the room and starts the summary screen with the host id and an audience
        // count of 1; the user leaves the server's member set later, hence the await.
        activity.findViewById(R.id.btn_av_close).performClick();
        assertTrue(activity.isFinishing());
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameOverActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(host.uid, summary.getStringExtra("hostid"));
        assertEquals(1, summary.getIntExtra("audcount", 0));
        TestSupport.await(() -> !room.members.contains(me.uid));
    }

    @Test
    public void theMemberHeadsBringTheNextPageAtTheirEnd() {
        Store.User host = LiveUsers.add("主播", 20);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, null);
        for (int i = 0; i < 25; i++) {
            room.members.add(LiveUsers.add("观众" + i, 1).uid);
        }
        LiveUsers.login("新来的", 0);
        AvActivity activity = enter(room, host);
        // Lets the entry requests settle before the clock is moved.
        TestSupport.awaitRequests();
        idle(600);
        RecyclerView heads = activity.findViewById(R.id.av_member_list);
        assertEquals(20, heads.getAdapter().getItemCount());
        // Jumping back to 0 first makes the smooth scroll travel all the way to the end, as a
        // user's scroll would.
        heads.scrollToPosition(0);
        idle(1);
        heads.smoothScrollToPosition(19);
        idle(5);
        TestSupport.await(() -> heads.getAdapter().getItemCount() == 25);
        heads.scrollToPosition(0);
        idle(1);
        heads.smoothScrollToPosition(24);
        idle(5);
        TestSupport.awaitRequests();
        assertEquals(25, heads.getAdapter().getItemCount());
    }

    @Test
    public void membersJoinOnceTheNetworkIsBack() {
        Store.User host = LiveUsers.add("主播", 20);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, "欢迎");
        room.members.add(LiveUsers.add("观众", 1).uid);
        LiveUsers.login("我", 0);
        AvActivity activity = enter(room, host);
        TestSupport.await(() -> chat(activity).contains("系统：欢迎"));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active info is kept before it is cleared, because the shadow reports null afterwards
        // and the same object has to be restored.
        NetworkInfo up = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        idle(60);
        RecyclerView heads = activity.findViewById(R.id.av_member_list);
        assertEquals(0, heads.getAdapter().getItemCount());
        network.setActiveNetworkInfo(up);
        idle(60);
        assertEquals(1, heads.getAdapter().getItemCount());
    }

    /**
     * Counts data rows only: the load-more footer is part of the adapter's count, and a list that
     * has no adapter yet counts as empty.
     */
    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void theContributionListPagesOnAfterAFullRefresh() {
        Store.User host = LiveUsers.add("主播", 20);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, null);
        room.given.put(LiveUsers.add("送礼0", 1).uid, 100L);
        LiveUsers.login("我", 0);
        AvActivity activity = enter(room, host);
        activity.findViewById(R.id.btn_av_contribute).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.contribution_list_view) != null);
        ListView ranks = activity.findViewById(R.id.contribution_list_view);
        TestSupport.await(() -> rows(ranks) == 1);
        TestSupport.awaitRequests();
        for (int i = 1; i < 25; i++) {
            room.given.put(LiveUsers.add("送礼" + i, 1).uid, 100L - i);
        }
        // Back hides the panel without removing it, so the same ListView stays in the hierarchy
        // and is reused when the panel reopens.
        activity.findViewById(R.id.img_back_btn).performClick();
        TestSupport.await(() -> !ranks.isShown());
        activity.findViewById(R.id.btn_av_contribute).performClick();
        TestSupport.await(() -> rows(ranks) == 20);
        assertEquals(1, ranks.getFooterViewsCount());
        // The footer sits at the adapter's last position and is rendered fresh so its text and
        // click can be checked.
        View footer = ranks.getAdapter().getView(ranks.getCount() - 1, null, ranks);
        assertEquals("点击加载更多", ((TextView) footer).getText().toString());
        footer.performClick();
        TestSupport.await(() -> rows(ranks) == 25);
        TestSupport.awaitRequests();
    }

    @Test
    public void giftsFromTheServerCostDiamondsAndPlayTheirAnimation() {
        Store.User host = LiveUsers.add("主播", 20);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, null);
        Store.User me = LiveUsers.login("土豪", 2010);
        AvActivity activity = enter(room, host);
        // Waits until GiftManager holds all five gifts, so the grid positions clicked below refer
        // to loaded gifts.
        TestSupport.await(() -> GiftManager.getInstance().getOtherGifts().size() == 5);

        activity.findViewById(R.id.btn_av_gift).performClick();
        assertEquals("钻石：2010", text(activity, R.id.av_diamond));
        GridView grid = activity.findViewById(R.id.av_gift_grid);
        // Records each view added to the big-gift container, since the animation view is taken out
        // again when it ends and could not be found afterwards.
        List<View> shown = new ArrayList<>();
        ((ViewGroup) activity.findViewById(R.id.av_big_gift_container)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        shown.add(child);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // A null view is enough here; the grid position alone goes to the item-click listener.
        grid.performItemClick(null, 4, 0);
        activity.findViewById(R.id.btn_av_gift_send).performClick();
        TestSupport.await(() -> text(activity, R.id.av_diamond).equals("钻石：10"));
        assertEquals(10, me.diamond);
        assertEquals(2000, room.given(me.uid));
        TestSupport.await(() -> shown.size() == 1);
        TextView sender = shown.get(0).findViewById(R.id.rockets_gift_sender);
        assertEquals("土豪 送了一个 宇宙飞船", sender.getText().toString());
        idle(6);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.av_big_gift_container)).getChildCount());

        grid.performItemClick(null, 0, 0);
        activity.findViewById(R.id.btn_av_gift_send).performClick();
        TestSupport.await(() -> text(activity, R.id.av_diamond).equals("钻石：9"));
        activity.findViewById(R.id.btn_av_gift_send).performClick();
        TestSupport.await(() -> text(activity, R.id.av_diamond).equals("钻石：8"));
        TestSupport.await(() -> chat(activity).contains("土豪：送了一个棒棒糖 X2"));
        // One more second lets the combo row show its count.
        idle(1);
        ViewGroup row = activity.findViewById(R.id.av_combo_row_1);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("X2", ((TextView) row.findViewById(R.id.tv_gift_count)).getText().toString());

        grid.performItemClick(null, 4, 0);
        activity.findViewById(R.id.btn_av_gift_send).performClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("钻石不足，请先充值", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_av_contribute).performClick();
        TestSupport.await(() -> {
            ListView list = activity.findViewById(R.id.contribution_list_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView ranks = activity.findViewById(R.id.contribution_list_view);
        View first = ranks.getAdapter().getView(0, null, ranks);
        assertEquals("土豪", ((TextView) first.findViewById(R.id.item_user_name)).getText().toString());
        assertEquals("2002", ((TextView) first.findViewById(R.id.item_ticket)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClosedRoomCannotBeEntered() {
        // A room marked closed makes the screen finish itself right after entering and show a
        // toast.
        Store.User host = LiveUsers.add("下播了", 5);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, null);
        room.open = false;
        LiveUsers.login("迟到的", 0);
        AvActivity activity = enter(room, host);
        TestSupport.await(activity::isFinishing);
        assertEquals("直播已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHostCannotEnterAsAudience() {
        // The logged-in user is the host of the room, so entering as audience is refused.
        Store.User host = LiveUsers.login("自己", 0);
        AvActivity activity = enter(LiveUsers.live().openRoom(host, null), host);
        TestSupport.await(activity::isFinishing);
        assertEquals("不能进入自己的直播间", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMainScreenEntersARoomButNotWhenBannedNorItsOwn() {
        Store.User host = LiveUsers.add("主播", 20);
        LiveHandlers.Room room = LiveUsers.live().openRoom(host, null);
        // The phone number is built from the room id, e.g. room id 3 gives 13500001003, so it
        // differs from room to room.
        String phone = "1350000" + (1000 + room.id);
        TestSupport.login(phone);
        Store.User me = LiveUsers.store().userByPhone(phone);
        RoomStateManager.getInstance().login(0, "ACCOUNT_TYPE", me.uid, "sig");
        FcMainActivity main = Robolectric.buildActivity(FcMainActivity.class).setup().get();
        main.enterRoom(live(me, room));
        assertEquals("你不能进入自己的房间", ShadowToast.getTextOfLatestToast());
        // A ban saved for this uid makes entering another host's room show the ban dialog and
        // start nothing.
        LiveForbidManager.saveForbidTime(main, me.uid);
        main.enterRoom(live(host, room));
        assertEquals("禁止开播", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Backdating the stored ban time to 0 and saving a ban for a different id leaves this user
        // free, so entering now records an AvActivity intent.
        main.getSharedPreferences("room_manage", 0).edit().putLong("time", 0).commit();
        LiveForbidManager.saveForbidTime(main, "someone else");
        main.enterRoom(live(host, room));
        Intent room1 = shadowOf(main).getNextStartedActivity();
        assertEquals(AvActivity.class.getName(), room1.getComponent().getClassName());
        // Built from that recorded intent, the room screen shows the host that enterRoom passed
        // on, and the user joins the server's member set.
        AvActivity activity = Robolectric.buildActivity(AvActivity.class, room1).setup().get();
        assertEquals("主播", text(activity, R.id.av_host_name));
        TestSupport.await(() -> room.members.contains(me.uid));
        TestSupport.awaitRequests();
    }

    /**
     * Builds the entry enterRoom takes: the host parsed from the store's user JSON, and the room's
     * id as a string plus its chat id.
     */
    private static LiveEntity live(Store.User host, LiveHandlers.Room room) {
        LiveEntity entity = new LiveEntity();
        entity.user = ResponseParser.parseUserEntity(LiveUsers.store().userJson(host, null).toString());
        entity.room = new LiveEntity.Room();
        entity.room.id = String.valueOf(room.id);
        entity.room.chat_id = room.chatId;
        return entity;
    }
}
