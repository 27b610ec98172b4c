/*
 * Hosts MyInfoFragment in a bare FragmentActivity against a user from LoggedIn and checks the
 * profile figures it loads from the server, the once-a-day sign-in, and the screens its entries
 * open. Every text check waits first, because the fragment loads its data asynchronously after
 * commitNow. The sign-in test changes the server's user object and the device's local_data
 * preferences, and it relies on the server, not the device, to refuse a second sign-in on the same
 * day.
 */
package com.jt.iwala.personal.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.personal.user.FollowActivity;
import com.jt.iwala.search.SearchActivity;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {

    @Test
    public void showsTheUserAndSignsInOnceADay() {
        Store.User user = LoggedIn.user(100, 0);
        user.experience = 150;
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Stores the user's uid as the device's saved phone before the fragment is created.
        UserPhoneManager.getInstance().savePhone(host, user.uid);
        MyInfoFragment me = new MyInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        TextView balance = (TextView) me.getView().findViewById(R.id.user_account);
        // The balance shows the diamonds followed by a unit, so 100 diamonds read "100音币".
        TestSupport.await(() -> "100音币".equals(balance.getText().toString()));
        assertEquals("小明", text(me, R.id.user_name));
        // With 150 experience the level shown is 2.
        assertEquals("2", text(me, R.id.tv_level));
        // The income shows total_ticket, which is 0 + 500 for this account.
        assertEquals("500", text(me, R.id.tv_income));
        assertEquals("0", text(me, R.id.tv_follower));

        me.getView().findViewById(R.id.button_sign_in).performClick();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("获得音币：10", ((TextView) reward.findViewById(R.id.tv_gold)).getText().toString());
        // The server adds the reward to the store's user object directly: 100 + 10 = 110.
        assertEquals(110, user.diamond);
        reward.findViewById(R.id.btn_dialog_ok).performClick();
        TestSupport.await(() -> "110音币".equals(balance.getText().toString()));
        assertTrue(me.getView().findViewById(R.id.button_sign_in).isSelected());
        assertEquals("已连续签到1天", text(me, R.id.tv_sign_in_constant_days));

        // the day's sign-in forgotten on the device: the server refuses the second one
        host.getSharedPreferences("local_data", Context.MODE_PRIVATE).edit().remove("sing_in_last_day").commit();
        // Showing the fragment again makes it re-read its data as it would on a real tab switch.
        me.onHiddenChanged(false);
        TestSupport.await(() -> !me.getView().findViewById(R.id.button_sign_in).isSelected());
        me.getView().findViewById(R.id.button_sign_in).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("您今天已经签过到了", ShadowToast.getTextOfLatestToast());
        // A refused sign-in leaves the balance at 110 and the button selected again.
        assertEquals(110, user.diamond);
        assertTrue(me.getView().findViewById(R.id.button_sign_in).isSelected());
    }

    @Test
    public void theFansEntryOpensTheFansTheFollowsEntryTheFollowsAndSearchTheSearch() {
        Store.User fan = LoggedIn.user(0, 0);
        Store.User user = LoggedIn.user(0, 0);
        // The second account created is the one logged in, so the first one's follow gives a
        // follower count of 1.
        TestSupport.server().store.follow(fan.uid, user.uid);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyInfoFragment me = new MyInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        TestSupport.await(() -> "1".equals(text(me, R.id.tv_follower)));
        me.getView().findViewById(R.id.layout_follower).performClick();
        // Fans and follows open the same activity, so the entry that was used is told apart by the
        // title it shows.
        assertEquals("我的粉丝", title(shadowOf(host).getNextStartedActivity()));
        me.getView().findViewById(R.id.layout_followee).performClick();
        assertEquals("我的关注", title(shadowOf(host).getNextStartedActivity()));
        assertTrue(me.getView().findViewById(R.id.button_search).isShown());
        me.getView().findViewById(R.id.button_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the started FollowActivity from the intent and reads its title bar.
     */
    private static String title(Intent intent) {
        return ((TextView) Robolectric.buildActivity(FollowActivity.class, intent).setup().get()
                .findViewById(R.id.base_title_text)).getText().toString();
    }

    private static String text(MyInfoFragment me, int id) {
        return ((TextView) me.getView().findViewById(id)).getText().toString();
    }
}
