/*
 * Checks the screens around leaving a room: the summary, the close-friends picker and the flower
 * screen. Each is built under Robolectric from an intent or as a plain activity, against the
 * server state kept in Store. Values passed in the intent are asserted at once, while follow state
 * and counts that come back from requests are polled with TestSupport.await.
 */
package com.jt.iwala.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.im.ui.OpenFlowerActitivy;
import com.jt.iwala.live.live.GameOverActivity;
import com.jt.iwala.live.live.IntimateListActivity;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GameOverActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryShowsTheCountsAndFollowsTheHost() {
        Store.User host = LiveUsers.add("主播", 20);
        LiveUsers.store().follow(LiveUsers.add("粉丝一", 1).uid, host.uid);
        Store.User me = LiveUsers.login("观众", 0);
        Intent intent = new Intent(HeydoApplication.instance, GameOverActivity.class)
                .putExtra("hostid", host.uid).putExtra("audcount", 7).putExtra("praisenum", 3)
                .putExtra("time", 65000L).putExtra("host_name", "主播");
        GameOverActivity activity = Robolectric.buildActivity(GameOverActivity.class, intent).setup().get();
        assertEquals("7", text(activity, R.id.num_audience_watched));
        assertEquals("3", text(activity, R.id.num_praise));
        assertEquals("01:05", text(activity, R.id.num_hour));
        assertEquals("主播粉丝数", text(activity, R.id.tv_alternative));
        TestSupport.await(() -> text(activity, R.id.num_ticket).equals("1"));
        assertEquals("关注主播", text(activity, R.id.btn_follow));

        activity.findViewById(R.id.btn_follow).performClick();
        TestSupport.await(() -> text(activity, R.id.btn_follow).equals("已关注"));
        assertTrue(LiveUsers.store().follows(me.uid, host.uid));
        activity.findViewById(R.id.btn_follow).performClick();
        TestSupport.await(() -> text(activity, R.id.btn_follow).equals("关注主播"));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFriendsPickerReturnsTheChosenIds() {
        Store store = LiveUsers.store();
        Store.User me = LiveUsers.login("我", 0);
        Store.User a = LiveUsers.add("密友甲", 3);
        Store.User b = LiveUsers.add("密友乙", 4);
        Store.User oneWay = LiveUsers.add("单向关注", 5);
        for (Store.User u : Arrays.asList(a, b)) {
            store.follow(me.uid, u.uid);
            store.follow(u.uid, me.uid);
        }
        store.follow(me.uid, oneWay.uid);
        IntimateListActivity activity = Robolectric.buildActivity(IntimateListActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.listview);
        TestSupport.await(() -> list.getChildCount() >= 2);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals(new HashSet<>(Arrays.asList("密友甲", "密友乙")), new HashSet<>(Arrays.asList(
                ((TextView) first.findViewById(R.id.tv_user_name)).getText().toString(),
                ((TextView) second.findViewById(R.id.tv_user_name)).getText().toString())));
        first.performClick();
        second.performClick();
        second.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.friend_label).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.friend_label).getVisibility());
        activity.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String chosen = ((TextView) first.findViewById(R.id.tv_user_name)).getText().toString().equals("密友甲") ? a.uid : b.uid;
        assertEquals(chosen, shadowOf(activity).getResultIntent().getStringExtra("friends_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReusedFriendRowShowsItsOwnSelection() {
        Store.User me = LiveUsers.login("我", 0);
        for (int i = 0; i < 20; i++) {
            Store.User friend = LiveUsers.add("密友" + i, 1);
            LiveUsers.store().follow(me.uid, friend.uid);
            LiveUsers.store().follow(friend.uid, me.uid);
        }
        IntimateListActivity activity = Robolectric.buildActivity(IntimateListActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.listview);
        TestSupport.await(() -> list.getChildCount() > 0);
        HashSet<String> chosen = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            chosen.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_user_name)).getText().toString());
        }
        TestSupport.await(() -> {
            list.scrollListBy(list.getHeight() / 3);
            return list.getLastVisiblePosition() >= 19;
        });
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(R.id.friend_label);
            // Rows without a label view are skipped.
            if (label != null) {
                String name = ((TextView) list.getChildAt(i).findViewById(R.id.tv_user_name)).getText().toString();
                assertEquals(name, chosen.contains(name) ? View.VISIBLE : View.INVISIBLE, label.getVisibility());
            }
        }
    }

    @Test
    public void flowerScreenShowsTheFlowerAndCloses() {
        Intent intent = new Intent(HeydoApplication.instance, OpenFlowerActitivy.class)
                .putExtra("flowername", "玫瑰").putExtra("flowerticket", "9");
        Activity activity = Robolectric.buildActivity(OpenFlowerActitivy.class, intent).setup().get();
        assertEquals("玫瑰", text(activity, R.id.tv_flower_name));
        assertEquals("x9", text(activity, R.id.tv_flower_price));
        activity.findViewById(R.id.img_close_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
