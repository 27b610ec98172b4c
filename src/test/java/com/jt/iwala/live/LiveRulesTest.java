/*
 * Exercises the overlay queues and the live-start checks one at a time, outside any room screen.
 * GiftComboAnimator and BarrageQueue are singletons whose queues outlive a test, so they are
 * cleared before each test and cancelled or released at its end. Time moves only when idle
 * advances the main looper, which is how each test steps through show and hide delays.
 * LiveForbidManager keeps its ban in the room_manage preferences, which the ban test edits
 * directly to age a ban.
 */
package com.jt.iwala.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.live.entity.MsgEntity;
import com.jt.iwala.live.gift.enity.BarageEntity;
import com.jt.iwala.live.overlay.BarrageQueue;
import com.jt.iwala.live.overlay.GiftComboAnimator;
import com.jt.iwala.live.room.LiveForbidManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The queues and checks that the live room's parts hold. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {

    private final Context context = HeydoApplication.instance;

    /**
     * Runs before each test so that no row, banner or barrage queued elsewhere is still waiting.
     */
    @Before
    public void roomLeftNothingBehind() {
        GiftComboAnimator.getInstance().cancelAll();
        BarrageQueue.getInstance().release();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Inflates the real combo-row layout into its own LinearLayout, giving the animator the same
     * child views a room row has.
     */
    private ViewGroup row() {
        LinearLayout row = new LinearLayout(context);
        View.inflate(context, R.layout.av_gift_combo_row, row);
        return row;
    }

    /**
     * Gifts with the same sender and timestamp form one combo, and cnt is the count the row shows,
     * e.g. cnt 2 shows X2.
     */
    private static MsgEntity gift(String sender, long timestamp, int cnt) {
        MsgEntity msg = new MsgEntity();
        msg.messageSenderIdKey = sender;
        msg.nickname = sender;
        msg.logo = "";
        msg.giftLogo = "";
        msg.giftName = "棒棒糖";
        msg.timestamp = timestamp;
        msg.cnt = cnt;
        return msg;
    }

    @Test
    public void comboCountsUpInItsRowAndAThirdGiftWaitsForAFreeRow() {
        ViewGroup first = row();
        ViewGroup second = row();
        GiftComboAnimator combo = GiftComboAnimator.getInstance();
        combo.setRows(first, second);
        combo.enqueueGift(gift("甲", 1, 1));
        combo.enqueueGift(gift("甲", 1, 2));
        combo.enqueueGift(gift("乙", 2, 1));
        combo.enqueueGift(gift("丙", 3, 1));
        idle(600);
        assertEquals("甲", text(first, R.id.user_name));
        assertEquals("X2", text(first, R.id.tv_gift_count));
        assertEquals("乙", text(second, R.id.user_name));

        idle(3600);
        assertEquals("丙", text(first, R.id.user_name));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        combo.cancelAll();
    }

    @Test
    public void theNextRoomsGiftsFillBothRowsAgain() {
        ViewGroup first = row();
        ViewGroup second = row();
        GiftComboAnimator combo = GiftComboAnimator.getInstance();
        combo.setRows(first, second);
        combo.enqueueGift(gift("甲", 1, 1));
        combo.enqueueGift(gift("乙", 2, 1));
        idle(2000);
        combo.enqueueGift(gift("乙", 2, 2));
        idle(2000);
        assertEquals(View.GONE, first.getVisibility());
        combo.cancelAll();

        combo.setRows(first, second);
        combo.enqueueGift(gift("丙", 3, 1));
        combo.enqueueGift(gift("丁", 4, 1));
        idle(600);
        assertEquals("丙", text(first, R.id.user_name));
        assertEquals("丁", text(second, R.id.user_name));
        combo.cancelAll();
    }

    @Test
    public void enterRoomBannersShowOneAtATime() {
        ShadowChoreographer.setPaused(true);
        View banner = View.inflate(context, R.layout.av_enter_room_view, null);
        GiftComboAnimator combo = GiftComboAnimator.getInstance();
        combo.bindEnterRoomView(banner);
        combo.enqueueEnterRoom(user("土豪一号", 25));
        idle(0);
        assertEquals("土豪一号 进入了直播间", text(banner, R.id.enter_room_view_enterer_name));
        combo.enqueueEnterRoom(user("土豪二号", 12));
        idle(100);
        assertEquals("土豪一号 进入了直播间", text(banner, R.id.enter_room_view_enterer_name));
        assertEquals("LV25", text(banner, R.id.enter_room_view_enterer_level));
        idle(3500);
        assertEquals("土豪二号 进入了直播间", text(banner, R.id.enter_room_view_enterer_name));
        combo.cancelAll();
    }

    /**
     * Both users share uid 1, yet each enqueue still gets its own banner.
     */
    private static UserEntity user(String nickname, int level) {
        return ResponseParser.parseUserEntity("{\"uid\":\"1\",\"nickname\":\"" + nickname + "\",\"level_desc\":\"" + level + "\"}");
    }

    @Test
    public void barragesTakeTurnsOnScreen() {
        TextView view = new TextView(context);
        BarrageQueue queue = BarrageQueue.getInstance();
        queue.attach(view);
        queue.enqueue(barrage("甲", "第一条"));
        queue.enqueue(barrage("乙", "第二条"));
        assertEquals("甲：第一条", view.getText().toString());
        idle(2900);
        assertEquals("甲：第一条", view.getText().toString());
        idle(200);
        assertEquals("乙：第二条", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
        idle(3000);
        assertEquals(View.GONE, view.getVisibility());
        queue.release();
    }

    private static BarageEntity barrage(String name, String text) {
        BarageEntity barrage = new BarageEntity();
        barrage.user_name = name;
        barrage.barage_text = text;
        return barrage;
    }

    @Test
    public void aBanHoldsTwoHoursForItsOwnHostOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String host = "host" + System.nanoTime();
        String other = "other" + System.nanoTime();
        assertFalse(LiveForbidManager.isForbidden(activity, host));
        LiveForbidManager.saveForbidTime(activity, host);
        assertTrue(LiveForbidManager.isForbidden(activity, host));
        assertEquals("禁止开播", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(LiveForbidManager.isForbidden(activity, other));
        assertTrue(LiveForbidManager.isForbidden(activity, host));

        // Backdates the stored start so the saves below happen over an expired ban.
        activity.getSharedPreferences("room_manage", Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis() - 7200001).commit();
        LiveForbidManager.saveForbidTime(activity, other);
        LiveForbidManager.saveForbidTime(activity, host);
        // Backdated again, since the saves above may have written a fresh time.
        activity.getSharedPreferences("room_manage", Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis() - 7200001).commit();
        assertFalse(LiveForbidManager.isForbidden(activity, host));
        assertFalse(activity.getSharedPreferences("room_manage", Context.MODE_PRIVATE).contains("id"));
        LiveForbidManager.saveForbidTime(activity, host);
        assertTrue(LiveForbidManager.isForbidden(activity, host));
    }

    @Test
    public void aLevelBelowTheLimitCannotGoLive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveForbidManager.setLevelLimit(5);
        try {
            assertFalse(LiveForbidManager.canGoLive(activity, 4, "lv" + System.nanoTime()));
            assertEquals("等级不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(LiveForbidManager.canGoLive(activity, 5, "lv" + System.nanoTime()));
        } finally {
            LiveForbidManager.setLevelLimit(0);
        }
    }
}
