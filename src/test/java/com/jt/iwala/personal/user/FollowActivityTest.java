/*
 * Tests the follow/fan list screen, where "is_follow" chooses the list and "userphone" names the
 * user. Users are created with the Users helper and linked in the shared Store. The list is the
 * RecyclerView found inside the refresh view, read through its adapter count and laid-out rows.
 * The tests cover paging in steps of 20, unfollowing from a row, how a fan relates to the viewer,
 * and the empty view.
 */
package com.jt.iwala.personal.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowActivityTest {

    private static FollowActivity open(boolean isFollow, String uid) {
        Intent intent = new Intent(HeydoApplication.instance, FollowActivity.class)
                .putExtra("is_follow", isFollow).putExtra("userphone", uid);
        // visible() attaches the window, so the RecyclerView lays out real child rows that the
        // tests can read and tap.
        return Robolectric.buildActivity(FollowActivity.class, intent).setup().visible().get();
    }

    private static RecyclerView list(FollowActivity activity) {
        ViewGroupFinder finder = new ViewGroupFinder();
        return finder.find(activity.findViewById(R.id.pic_rfrecycleview));
    }

    @Test
    public void listsFollowsPageByPageAndUnfollowsFromARow() {
        Store store = TestSupport.server().store;
        Store.User me = Users.login("我自己");
        // Twenty-one followees fill the first page of 20 and leave exactly one for the next page.
        for (int i = 0; i < 21; i++) {
            store.follow(me.uid, Users.add("关注" + i).uid);
        }
        FollowActivity activity = open(true, me.uid);
        assertEquals("我的关注", ((TextView) activity.findViewById(R.id.base_title_text)).getText().toString());
        RecyclerView list = list(activity);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 20);

        // Scrolling to the last loaded row triggers the load of the remaining entry.
        list.scrollToPosition(19);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 21);

        list.scrollToPosition(0);
        // After scrolling back, the test waits until rows are laid out again before reading child
        // 0.
        TestSupport.await(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        TextView button = (TextView) row.findViewById(R.id.item_follow_text);
        assertEquals("已关注", button.getText().toString());
        String first = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
        // The top row is the user followed last in the loop, so the newest follow comes first.
        assertEquals("关注20", first);
        button.performClick();
        TestSupport.await(() -> "加关注".equals(button.getText().toString()));
        // Unfollowing one of 21 leaves 20 on the server, and the button shows the follow label and
        // is deselected.
        assertEquals(20, store.followees(me.uid).size());
        assertFalse(button.isSelected());
    }

    @Test
    public void fansOfAnotherUserShowTheirRelationToMe() {
        Store store = TestSupport.server().store;
        Store.User me = Users.login("看客");
        Store.User star = Users.add("明星");
        Store.User fan = Users.add("粉丝");
        store.follow(fan.uid, star.uid);
        // The viewer follows the fan, so the fan's row on the star's list shows followed and
        // selected: the button reflects the fan's relation to the viewer, not to the star.
        store.follow(me.uid, fan.uid);
        FollowActivity activity = open(false, star.uid);
        assertEquals("TA的粉丝", ((TextView) activity.findViewById(R.id.base_title_text)).getText().toString());
        RecyclerView list = list(activity);
        TestSupport.await(() -> list.getChildCount() == 1);
        TextView button = (TextView) list.getChildAt(0).findViewById(R.id.item_follow_text);
        assertEquals("已关注", button.getText().toString());
        assertTrue(button.isSelected());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        Store.User me = Users.login("新人");
        FollowActivity activity = open(false, me.uid);
        // The empty view is awaited by id because it is found only once loading has finished.
        TestSupport.await(() -> activity.findViewById(R.id.empty_view) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    /** The RecyclerView inside the RefreshRecyclerView. */
    private static final class ViewGroupFinder {
        /**
         * Depth-first search: it returns the view itself if it is a RecyclerView, otherwise the
         * first match among the children in order, or null if there is none.
         */
        RecyclerView find(View view) {
            if (view instanceof RecyclerView) {
                return (RecyclerView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    RecyclerView found = find(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
