/*
 * Checks the two level pages and the contribution rank page against the test server. The level
 * pages read the user's experience from the server and show the grade as a tier icon plus a
 * sub-level number, and a refused reply leaves the sub-level blank. The rank page lists givers to
 * a user largest first and leaves out the user's own gifts. It formats the ticket total and loads
 * further pages through a footer row, which is removed once no pages remain.
 */
package com.jt.iwala.personal.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelAndRankTest {

    /**
     * The sub-level is blank until the level reply has been applied, so tests wait for it to
     * become non-empty.
     */
    private static String subLevel(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_sub_current_level)).getText().toString();
    }

    @Test
    public void levelPageShowsTheServersGradeAsTierAndSubLevel() {
        Store.User me = Users.login("升级者");
        // Five points above the threshold for grade 23 gives grade 23, shown as sub-level 3 with
        // its tier icon and level_hun image.
        me.experience = Store.experienceFor(23) + 5;
        Activity level = Robolectric.buildActivity(UserLevelActivity.class).setup().get();
        TestSupport.await(() -> !subLevel(level).isEmpty());
        assertEquals("3", subLevel(level));
        assertEquals("当前经验值：" + me.experience,
                ((TextView) level.findViewById(R.id.current_experience)).getText().toString());
        assertEquals(R.drawable.dd_xing, shadowOf(((ImageView) level.findViewById(R.id.current_level_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.djy_hun_h, shadowOf(((ImageView) level.findViewById(R.id.level_hun))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gradeTenIsSubLevelTenOnBothLevelPages() {
        Store.User me = Users.login("十级");
        // Exactly the threshold for grade 10 shows sub-level 10, not 0, on both pages.
        me.experience = Store.experienceFor(10);
        Activity level = Robolectric.buildActivity(UserLevelActivity.class).setup().get();
        Activity level1 = Robolectric.buildActivity(UserLevelActivity1.class).setup().get();
        TestSupport.await(() -> !subLevel(level).isEmpty() && !subLevel(level1).isEmpty());
        assertEquals("10", subLevel(level));
        assertEquals("10", subLevel(level1));
    }

    @Test
    public void aRefusedLevelReplyLeavesBothLevelPagesBlank() {
        Users.login("下线者");
        // Ending the device's session on the server after the local login makes the level requests
        // get refused.
        TestSupport.server().store.logout(DeviceUtils.getGuid());
        Activity level = Robolectric.buildActivity(UserLevelActivity.class).setup().get();
        Activity level1 = Robolectric.buildActivity(UserLevelActivity1.class).setup().get();
        // The test waits for requests to finish rather than for text, because the expected result
        // is text that never changes.
        TestSupport.awaitRequests();
        assertEquals("", subLevel(level));
        assertEquals("", subLevel(level1));
    }

    @Test
    public void aFullRankPageHoldingTheUserHimselfStillLoadsTheNextPage() {
        Store store = TestSupport.server().store;
        Users.login("观众乙");
        Store.User star = Users.add("主播乙");
        // The star's own 1000 would top the ranking, and the twenty givers follow with 99 down to
        // 80. A 20-entry page therefore holds the star plus nineteen givers, and once the star is
        // dropped the twentieth giver needs the next page.
        store.contribute(star.uid, star.uid, 1000);
        for (int i = 1; i <= 20; i++) {
            store.contribute(Users.add("送礼" + i).uid, star.uid, 100 - i);
        }
        Intent intent = new Intent(HeydoApplication.instance, ContributionRankActivity.class).putExtra("userphone", star.uid);
        Activity rank = Robolectric.buildActivity(ContributionRankActivity.class, intent).setup().visible().get();
        ListView list = (ListView) rank.findViewById(R.id.contribution_list_view);
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getFooterViewsCount());
        // The last adapter position is the load-more footer, and clicking it asks for the next
        // page.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        // When the last page arrives the footer is removed, leaving the 20 givers, with the
        // smallest, 送礼20, at index 19.
        TestSupport.await(() -> list.getFooterViewsCount() == 0);
        assertEquals(20, list.getCount());
        assertEquals("送礼20", ((TextView) list.getAdapter().getView(19, null, list).findViewById(R.id.item_user_name)).getText().toString());
    }

    @Test
    public void rankListsGiversBiggestFirstWithoutTheUserHimself() {
        Store store = TestSupport.server().store;
        Users.login("观众");
        Store.User star = Users.add("主播");
        Store.User small = Users.add("小户");
        Store.User big = Users.add("大户");
        store.contribute(small.uid, star.uid, 100);
        store.contribute(big.uid, star.uid, 300);
        // The star's gift to himself is left out, so only two rows appear and the smaller giver
        // gets rank 2.
        store.contribute(star.uid, star.uid, 50);
        Intent intent = new Intent(HeydoApplication.instance, ContributionRankActivity.class)
                .putExtra("userphone", star.uid).putExtra("total_ticket", "12345");
        Activity rank = Robolectric.buildActivity(ContributionRankActivity.class, intent).setup().visible().get();
        // A total_ticket of 12345 is shown in units of ten thousand with one decimal, as 1.2万.
        assertEquals("1.2万", ((TextView) rank.findViewById(R.id.num_ticket)).getText().toString());
        ListView list = (ListView) rank.findViewById(R.id.contribution_list_view);
        TestSupport.await(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("大户", ((TextView) list.getChildAt(0).findViewById(R.id.item_user_name)).getText().toString());
        assertEquals("小户", ((TextView) list.getChildAt(1).findViewById(R.id.item_user_name)).getText().toString());
        assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.rank_num)).getText().toString());
    }
}
