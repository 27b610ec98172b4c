/*
 * Tests the four user home page variants, each opened by open with an optional "userphone" extra
 * and made visible so lists lay out. Each test sets up data in the shared Store and the test
 * server, then waits for the user name to load before checking anything else. The tests cover
 * profile fields, the paid-picture unlock, follow state kept on the server across variants, the
 * round trip through the profile editor, and the zoom page's picture and follow tabs. The two text
 * helpers read a TextView by id from an activity or from a row view.
 */
package com.jt.iwala.personal.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.personal.widget.tag.TagView;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.Store;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserHomeTest {

    private static <T extends Activity> T open(Class<T> screen, String uid) {
        Intent intent = new Intent(HeydoApplication.instance, screen);
        // With no uid the extra is left out, and the last test shows that the page then acts as
        // the logged-in user's own page.
        if (uid != null) {
            intent.putExtra("userphone", uid);
        }
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void anotherUsersPageShowsTheProfileAndUnlocksAPictureOnlyWithEnoughDiamonds() {
        Store store = TestSupport.server().store;
        Store.User me = Users.login("买家");
        // Five diamonds are fewer than the picture's price of 8, so the first unlock must fail and
        // leave the balance alone.
        me.diamond = 5;
        Store.User her = Users.add("模特");
        her.area = "上海";
        her.tags.add("旅行");
        Store.Picture picture = store.addPicture(her.uid, "file:///pictures/p1.jpg", 8);
        // The 2 passed here is the per-minute audio price that appears below as 2钻石/分钟.
        TestSupport.server().area(AudioHandlers.class).openOrder(her.uid, 2, "");
        UserHomeActivity2 home = open(UserHomeActivity2.class, her.uid);
        TestSupport.await(() -> "模特".equals(text(home, R.id.user_name)));
        // The expected age assumes a birth year of 1998 for users made by Users.add, counted from
        // the current calendar year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1998), text(home, R.id.user_age));
        assertEquals("上海", text(home, R.id.user_area));
        assertEquals("旅行", ((TextView) ((TagView) home.findViewById(R.id.user_tag)).getChildAt(0)).getText().toString());
        // On another user's page the edit button reads 举报, and the bottom bar and audio container
        // are shown.
        assertEquals("举报", text(home, R.id.btn_edit_2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_home_audio_container).getVisibility());
        assertEquals("2钻石/分钟", text(home, R.id.tv_audio_price));

        RecyclerView photos = (RecyclerView) home.findViewById(R.id.photo_recycle);
        TestSupport.await(() -> photos.getChildCount() == 1);
        View photo = photos.getChildAt(0);
        assertEquals("8钻石", text(photo, R.id.pic_price));
        photo.findViewById(R.id.pic_root).performClick();
        // Tapping the picture opens a confirm dialog, and its positive button sends the unlock
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("余额不足，请充值", ShadowToast.getTextOfLatestToast());
        assertEquals(5, me.diamond);

        // With 20 diamonds the same tap and confirm now succeed.
        me.diamond = 20;
        photo.findViewById(R.id.pic_root).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        TestSupport.await(() -> "解锁成功".equals(ShadowToast.getTextOfLatestToast()));
        // 20 minus the price of 8 leaves 12, and the owner's ticket goes up by 8.
        assertEquals(12, me.diamond);
        assertEquals(8, her.ticket);
        assertTrue(picture.buyers.contains(me.uid));
        // Once the picture is unlocked, its shade is hidden on the re-bound row.
        TestSupport.await(() -> photos.getChildAt(0).findViewById(R.id.pic_shade).getVisibility() == View.GONE);
    }

    @Test
    public void followFromAUserPageChangesTheServersListsAndTheButton() {
        Store store = TestSupport.server().store;
        Store.User me = Users.login("粉丝甲");
        Store.User star = Users.add("歌手");
        UserHomeActivity4 home = open(UserHomeActivity4.class, star.uid);
        TestSupport.await(() -> "歌手".equals(text(home, R.id.user_name)));
        // btn_edit is hidden when the page belongs to someone else.
        assertEquals(View.GONE, home.findViewById(R.id.btn_edit).getVisibility());
        assertEquals("0", text(home, R.id.followers_num));
        // The attention container toggles follow, and each tap is confirmed by the button label
        // before the server lists are checked.
        home.findViewById(R.id.user_home_attention_container).performClick();
        TestSupport.await(() -> "已关注".equals(text(home, R.id.user_home_attention_button)));
        assertTrue(store.follows(me.uid, star.uid));
        assertEquals(1, store.fans(star.uid).size());
        home.findViewById(R.id.user_home_attention_container).performClick();
        TestSupport.await(() -> "关注".equals(text(home, R.id.user_home_attention_button)));
        assertEquals(0, store.fans(star.uid).size());

        // The grid variant reads the same server state, so it starts as not followed after the
        // unfollow above.
        UserHomeActivity gridHome = open(UserHomeActivity.class, star.uid);
        TestSupport.await(() -> "歌手".equals(text(gridHome, R.id.user_name)));
        gridHome.findViewById(R.id.user_home_attention_container).performClick();
        TestSupport.await(() -> "已关注".equals(text(gridHome, R.id.user_home_attention_button)));
        gridHome.findViewById(R.id.user_home_attention_container).performClick();
        TestSupport.await(() -> "关注".equals(text(gridHome, R.id.user_home_attention_button)));
        assertEquals(0, store.fans(star.uid).size());

        UserHomeActivity3 zoomHome = open(UserHomeActivity3.class, star.uid);
        TestSupport.await(() -> "歌手".equals(text(zoomHome, R.id.user_name)));
        zoomHome.findViewById(R.id.user_home_attention_container).performClick();
        TestSupport.await(() -> "已关注".equals(text(zoomHome, R.id.user_home_attention_button)));
        assertTrue(store.follows(me.uid, star.uid));

        // Fresh instances of all three variants read the follow from the server and show it as
        // followed.
        UserHomeActivity4 homeAgain = open(UserHomeActivity4.class, star.uid);
        TestSupport.await(() -> "歌手".equals(text(homeAgain, R.id.user_name)));
        assertEquals("已关注", text(homeAgain, R.id.user_home_attention_button));
        UserHomeActivity3 zoomAgain = open(UserHomeActivity3.class, star.uid);
        TestSupport.await(() -> "歌手".equals(text(zoomAgain, R.id.user_name)));
        assertEquals("已关注", text(zoomAgain, R.id.user_home_attention_button));
        UserHomeActivity gridAgain = open(UserHomeActivity.class, star.uid);
        TestSupport.await(() -> "歌手".equals(text(gridAgain, R.id.user_name)));
        assertEquals("已关注", text(gridAgain, R.id.user_home_attention_button));
    }

    @Test
    public void ownProfileShowsTheSignatureAndAreaFilledInOnTheEditScreen() {
        Store.User me = Users.login("新手");
        UserHomeActivity2 home = open(UserHomeActivity2.class, me.uid);
        TestSupport.await(() -> "新手".equals(text(home, R.id.user_name)));
        // With no signature set, the sign layout starts hidden.
        assertEquals(View.GONE, home.findViewById(R.id.user_sign_layout).getVisibility());
        home.findViewById(R.id.btn_edit_2).performClick();
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        UserEntity user = edit.getParcelableExtra("user");
        user.setDesc("你好");
        user.setArea("北京");
        // Stands in for the editor by sending back the user parcel from the edit intent with a
        // desc and area filled in. Even with RESULT_CANCELED, the page must then show the sign and
        // area rows.
        shadowOf(home).receiveResult(edit, Activity.RESULT_CANCELED, new Intent().putExtra("user", (Parcelable) user)
                .putStringArrayListExtra("tags", edit.getStringArrayListExtra("tags")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_sign_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_area_layout).getVisibility());
    }

    @Test
    public void theZoomPagesPictureTabListsOnlyThatUsersPictures() {
        Users.login("访客");
        Store.User her = Users.add("摄影师");
        // One picture is hers and one belongs to another user, so a count of exactly 1 shows that
        // the tab filters by owner.
        TestSupport.server().store.addPicture(her.uid, "file:///pictures/hers.jpg", 0);
        TestSupport.server().store.addPicture(Users.add("路人").uid, "file:///pictures/other.jpg", 0);
        UserHomeActivity3 home = open(UserHomeActivity3.class, her.uid);
        TestSupport.await(() -> home.findViewById(R.id.pic_rfrecycleview) != null);
        RecyclerView pictures = Pictures.list(home.findViewById(R.id.pic_rfrecycleview));
        TestSupport.await(() -> pictures.getAdapter().getItemCount() > 0);
        assertEquals(1, pictures.getAdapter().getItemCount());
    }

    @Test
    public void theFollowTabsListWhomTheUserFollowsAndWhoFollowsHim() {
        Store store = TestSupport.server().store;
        Users.login("访客乙");
        Store.User star = Users.add("名人");
        // The star follows two users and is followed by one, so the followees tab must show 2 and
        // the followers tab 1.
        store.follow(star.uid, Users.add("偶像甲").uid);
        store.follow(star.uid, Users.add("偶像乙").uid);
        store.follow(Users.add("追随者").uid, star.uid);
        UserHomeActivity3 home = open(UserHomeActivity3.class, star.uid);
        TestSupport.await(() -> "名人".equals(text(home, R.id.user_name)));
        assertEquals(2, listedOnTab(home, R.id.followees_tab));
        assertEquals(1, listedOnTab(home, R.id.followers_tab));
    }

    /** Taps the tab; the number of users on the page it shows. */
    private static int listedOnTab(UserHomeActivity3 home, int tab) {
        home.findViewById(tab).performClick();
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the
        // current page's fragment is found by that tag.
        Fragment page = home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        RecyclerView list = Pictures.list(page.getView().findViewById(R.id.pic_rfrecycleview));
        // Waits for a non-empty list, so a tab with no users would time out instead of returning
        // 0.
        TestSupport.await(() -> list.getAdapter().getItemCount() > 0);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void ownPageShowsEditAndTheEditedProfileComesBackOnTheNextOpen() {
        Store.User me = Users.login("本人");
        me.occupation = "设计师";
        // The experience for grade 12 puts 12 on the level badge together with its tier image.
        me.experience = Store.experienceFor(12);
        UserHomeActivity home = open(UserHomeActivity.class, null);
        TestSupport.await(() -> "本人".equals(text(home, R.id.user_name)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bottom_container).getVisibility());
        assertEquals("2", text(home, R.id.personal_data_num));
        View badge = home.findViewById(R.id.current_level_icon_container);
        assertEquals("12", text(badge, R.id.level_tv));
        assertEquals(R.drawable._11, shadowOf(((android.widget.ImageView) badge.findViewById(R.id.level_image))
                .getDrawable()).getCreatedFromResId());
        home.findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        // The edit intent carries the current user as a parcel under "user".
        assertEquals("本人", ((com.jt.iwala.data.model_new.UserEntity) edit.getParcelableExtra("user")).getNickname());

        // Changes made directly in the Store appear when the page is opened again, this time with
        // an explicit uid.
        me.nickname = "改过的名字";
        me.tags.add("音乐");
        UserHomeActivity again = open(UserHomeActivity.class, me.uid);
        TestSupport.await(() -> "改过的名字".equals(text(again, R.id.user_name)));
    }
}
