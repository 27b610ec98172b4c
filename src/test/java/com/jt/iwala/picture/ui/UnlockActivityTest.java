/*
 * Robolectric tests of the screen listing who unlocked a picture. Rows come newest first, and
 * pages load through a RefreshRecyclerView. The second test drives paging with a page size of 20.
 * An empty page disables load-more, and a refresh by loadUsers(false) must enable it again.
 */
package com.jt.iwala.picture.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.f1llib.view.refresh.RefreshRecyclerView;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {
    @Test
    public void listsWhoUnlockedThePictureLatestFirst() {
        Store.User owner = Pictures.user("owner", 0);
        Store.Picture picture = Pictures.store().addPicture(owner.uid, "file:///p1.jpg", 10);
        // Each buyer is given exactly the picture's price of 10 diamonds, or more.
        Pictures.store().unlock(Pictures.user("amy", 10), picture);
        Pictures.store().unlock(Pictures.user("bob", 30), picture);
        Pictures.signIn(owner);

        UnlockActivity screen = Robolectric.buildActivity(UnlockActivity.class,
                new Intent().putExtra("picture_id", picture.id)).setup().get();
        assertEquals("解锁的人", ((TextView) screen.findViewById(R.id.center_text)).getText().toString());

        RecyclerView list = Pictures.list(screen.findViewById(R.id.unlock_list));
        // Both the adapter count and the laid-out children are awaited, because rows are read
        // through getChildAt.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // bob unlocked last, so he is listed first.
        assertEquals("bob", ((TextView) list.getChildAt(0).findViewById(R.id.unlock_user_name)).getText().toString());
        assertEquals("amy", ((TextView) list.getChildAt(1).findViewById(R.id.unlock_user_name)).getText().toString());
    }

    @Test
    public void afterTheLastPageARefreshPagesAgain() {
        // the empty page after the last one turns load-more off; the refresh turns it on again
        Store.User owner = Pictures.user("owner", 0);
        Store.Picture picture = Pictures.store().addPicture(owner.uid, "file:///p2.jpg", 1);
        // 21 unlockers make one full page of 20 and a second page holding one.
        for (int i = 0; i < 21; i++) {
            Pictures.store().unlock(Pictures.user("b" + i, 1), picture);
        }
        Pictures.signIn(owner);
        UnlockActivity screen = Robolectric.buildActivity(UnlockActivity.class,
                new Intent().putExtra("picture_id", picture.id)).setup().get();
        RecyclerView list = Pictures.list(screen.findViewById(R.id.unlock_list));
        TestSupport.await(() -> list.getAdapter().getItemCount() == 20);
        // Reaching the last row loads page 2, which has the one remaining unlocker.
        list.scrollToPosition(19);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 21);
        // Reaching the end again asks for page 3, which is empty and turns load-more off.
        list.scrollToPosition(20);
        RefreshRecyclerView refresh = (RefreshRecyclerView) screen.findViewById(R.id.unlock_list);
        // loadMoreEnable is a private field of RefreshRecyclerView, so it is read by reflection.
        TestSupport.await(() -> !ReflectionHelpers.<Boolean>getField(refresh, "loadMoreEnable"));
        for (int i = 0; i < 20; i++) {
            Pictures.store().unlock(Pictures.user("c" + i, 1), picture);
        }
        list.scrollToPosition(0); // a refresh is pulled at the top; at the end the new first page would load the next at once
        // A refresh replaces the list with the first page of the now 41 unlockers.
        screen.loadUsers(false);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        // 40 rows, two full pages out of 41, show that load-more works again after the refresh.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 40);
    }
}
