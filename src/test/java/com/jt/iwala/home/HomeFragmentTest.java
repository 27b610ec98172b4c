/*
 * Tests the home grid, search and banners against the server's home, audio and picture handlers.
 * The grid test pages users in, and a failed page is retried on a later scroll. It filters by sex
 * from the title popup and sends users who are logged out to login. The search test checks empty
 * input, a nickname match that opens the user's page, and the empty result. The banner test
 * follows an advert banner into the web view and fetches its page from the server. tearDown drains
 * pending requests, so none are answered inside the next test.
 */
package com.jt.iwala.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.f1llib.requestdata.HttpRequestBuilder;
import com.google.gson.JsonArray;
import com.f1llib.view.rfview.adapter.BaseRecyclerAdapter;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.web.WebViewActivity;
import com.jt.iwala.home.entity.HomeUserEntity;
import com.jt.iwala.home.fragment.HomeFragment;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.personal.user.UserHomeActivity4;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.search.SearchActivity;
import com.jt.iwala.server.ApiServer;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.HomeHandlers;
import com.jt.iwala.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @After
    public void tearDown() {
        TestSupport.awaitRequests();
    }

    @Test
    public void gridPagesFiltersBySexAndOpensUserPagesOnceLoggedIn() {
        // Clears the saved phone so the app counts as logged out, which makes the tap on a user
        // open the login screen below.
        UserPhoneManager.getInstance().clearPhone(HeydoApplication.instance);
        Store.User[] users = new Store.User[20];
        for (int i = 0; i < users.length; i++) {
            users[i] = Pictures.user("home" + i, 0);
            // Even indexes get gender 1 and odd ones gender 2, so the two sexes alternate through
            // the users.
            users[i].gender = i % 2 == 0 ? 1 : 2;
        }
        TestSupport.server().area(HomeHandlers.class).clearBanners();
        // A banner of type 3 linked to users[0]; the grid shows banners in its header row at
        // position 0.
        TestSupport.server().area(HomeHandlers.class).addBanner("file:///banner.jpg", "活动", 3, users[0].uid);
        // An open voice order makes users[19] the first user row, with the call icon visible.
        TestSupport.server().area(AudioHandlers.class).openOrder(users[19].uid, 10, "file:///intro.mp3");
        HomeFragment home = Pictures.show(new HomeFragment());
        RecyclerView list = Pictures.list(home.getView().findViewById(R.id.home_recycleview));
        @SuppressWarnings("unchecked")
        BaseRecyclerAdapter<HomeUserEntity, ?> adapter = (BaseRecyclerAdapter<HomeUserEntity, ?>) list.getAdapter();
        // The first page gives 19 adapter items, and both the header and the first user row must
        // be laid out before they are read.
        TestSupport.await(() -> adapter.getItemCount() == 19 && list.getChildCount() > 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.header_image).getVisibility());
        assertEquals("home19", ((TextView) list.getChildAt(1).findViewById(R.id.home_user_name)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_able_call).getVisibility());
        list.getChildAt(1).findViewById(R.id.home_user_head_image).performClick();
        Intent next = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals("com.jt.iwala.personal.login.HeydoLoginActivity", next.getComponent().getClassName());
        // Saving a phone is enough for the grid to count as logged in, so the banner now opens
        // users[0]'s page directly.
        UserPhoneManager.getInstance().savePhone(HeydoApplication.instance, users[0].uid);
        list.getChildAt(0).findViewById(R.id.header_image).performClick();
        next = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(users[0].uid, next.getStringExtra("userphone"));

        // Replaces the user list route with one that always answers 503, so the next page request
        // fails.
        TestSupport.server().route(ApiUrls.HOME_USER_LIST, request -> {
            throw new ApiServer.ApiException(503, "error", "unavailable");
        });
        // Scrolling to the last item asks for the next page. The await lets that request fail
        // before the real handlers are registered again.
        list.scrollToPosition(18); // the next page fails: the next scroll to the end asks again
        TestSupport.awaitRequests();
        TestSupport.server().area(HomeHandlers.class).register(TestSupport.server());
        // Scrolls away and back to the end, since only a new scroll to the end asks for the page
        // again.
        list.scrollToPosition(0);
        TestSupport.await(() -> true);
        list.scrollToPosition(18);
        TestSupport.await(() -> adapter.getItemCount() >= 21);
        // After the retry, the list holds at least 21 items, with users[1] at position 18.
        assertEquals(users[1].uid, adapter.getItem(18).user.get_uid());

        home.getView().findViewById(R.id.right_button).performClick();
        PopupWindow popup = shadowOf(HeydoApplication.instance).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 2, 2);
        TestSupport.await(() -> !popup.isShowing());
        assertEquals(users[19].uid, adapter.getItem(0).user.get_uid());
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            assertFalse(adapter.getItem(i).user.isMan());
        }

        // The user list route now returns an empty array. Choosing popup item 1 reloads the grid
        // with no users and no banner, so no child is laid out.
        TestSupport.server().route(ApiUrls.HOME_USER_LIST, request -> ApiServer.success(new JsonArray()));
        ((ListView) popup.getContentView()).performItemClick(null, 1, 1); // no men (and no banner) now
        TestSupport.awaitRequests();
        // Registering the real handlers again keeps later requests from getting the empty route.
        TestSupport.server().area(HomeHandlers.class).register(TestSupport.server());
        TestSupport.await(() -> list.getChildCount() == 0);
    }

    @Test
    public void searchIconFindsUsersByNicknameAndOpensTheirPage() {
        Store.User found = Pictures.user("搜索小能手", 0);
        Store.User me = Pictures.user("searcher", 0);
        Pictures.signIn(me);
        UserPhoneManager.getInstance().savePhone(HeydoApplication.instance, me.uid);
        HomeFragment home = Pictures.show(new HomeFragment());

        home.getView().findViewById(R.id.img_back_btn).performClick();
        Intent next = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        // Searching with empty input only shows a toast and sends no request, which the pending
        // count of 0 confirms.
        search.findViewById(R.id.right_text).performClick();
        assertEquals("请输入用户ID或昵称", ShadowToast.getTextOfLatestToast());
        assertEquals(0, HttpRequestBuilder.pending());
        ((EditText) search.findViewById(R.id.search_input)).setText("小能手");
        search.findViewById(R.id.right_text).performClick();
        RecyclerView results = search.findViewById(R.id.search_list);
        // A part of the nickname is enough to match, and the single result row opens
        // UserHomeActivity4 with the found user's uid.
        TestSupport.await(() -> results.getChildCount() == 1);
        assertEquals("搜索小能手", ((TextView) results.getChildAt(0).findViewById(R.id.unlock_user_name)).getText().toString());
        results.getChildAt(0).performClick();
        next = shadowOf(search).getNextStartedActivity();
        assertEquals(UserHomeActivity4.class.getName(), next.getComponent().getClassName());
        assertEquals(found.uid, next.getStringExtra("userphone"));
        ((EditText) search.findViewById(R.id.search_input)).setText("没有这个人");
        search.findViewById(R.id.right_text).performClick();
        TestSupport.await(() -> search.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAdvertBannerOpensTheServersAdvertPage() throws Exception {
        UserPhoneManager.getInstance().savePhone(HeydoApplication.instance, Pictures.user("advert", 0).uid);
        TestSupport.server().area(HomeHandlers.class).clearBanners();
        // A banner of type 4 with an empty uid opens a web page and not a user page.
        TestSupport.server().area(HomeHandlers.class).addBanner("file:///advert.jpg", "广告", 4, "");
        HomeFragment home = Pictures.show(new HomeFragment());
        RecyclerView list = Pictures.list(home.getView().findViewById(R.id.home_recycleview));
        TestSupport.await(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.header_image).isShown());
        list.getChildAt(0).findViewById(R.id.header_image).performClick();
        Intent next = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The web view's URL must serve HTML with status 200 when fetched with a plain
        // HttpURLConnection.
        String url = next.getStringExtra(WebViewActivity.EXTRA_URL);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
    }
}
