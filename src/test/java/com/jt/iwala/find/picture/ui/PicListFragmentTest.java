/*
 * Exercises the picture feed fragment against the server store. Rows show owner, lock and like
 * state. Tapping a locked picture asks for a diamond unlock through a dialog, and the reply toast
 * and the store's balance are checked. Changes broadcast through PicListObservable update or
 * remove rows. An unlock reply must still toast after its row is gone. A personal list loads
 * twenty pictures a page.
 */
package com.jt.iwala.find.picture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.find.picture.PicListObservable;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.server.PictureHandlers;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicListFragmentTest {
    /**
     * Reads a text view inside one laid-out child; the row must already be on screen, or
     * getChildAt returns null.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Clears the old toast first, so the await below waits for this unlock's reply and not an
     * earlier one.
     */
    private static void unlock(RecyclerView list) {
        ShadowToast.reset();
        list.getChildAt(0).findViewById(R.id.iv_pic).performClick();
        // The confirmation names the picture's 10-diamond price before anything is charged.
        assertEquals("解锁需要10钻石", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.common_dialog_message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void feedUnlocksPaidPicturesWithDiamondsAndFollowsChanges() {
        Store.User me = Pictures.user("me", 5);
        Store.User ann = Pictures.user("ann", 0);
        Store.Picture free = Pictures.store().addPicture(ann.uid, "file:///free.jpg", 0);
        Store.Picture paid = Pictures.store().addPicture(ann.uid, "file:///paid.jpg", 10);
        Pictures.signIn(me);
        PicListFragment feed = Pictures.show(new PicListFragment());
        RecyclerView list = Pictures.list(feed.getView().findViewById(R.id.pic_rfrecycleview));
        TestSupport.await(() -> list.getChildCount() >= 2);
        assertEquals("ann", text(list, 0, R.id.pic_user_name));
        // The paid picture was added last and appears as row 0 with its lock shown; the free one
        // at row 1 has no lock.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pic_lock).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pic_lock).getVisibility());

        list.getChildAt(0).findViewById(R.id.user_head).performClick();
        Intent userPage = shadowOf(feed.getActivity()).getNextStartedActivity();
        // Tapping the owner's head opens UserHomeActivity2, with the owner's uid passed as
        // "userphone".
        assertEquals("com.jt.iwala.personal.user.UserHomeActivity2", userPage.getComponent().getClassName());
        assertEquals(ann.uid, userPage.getStringExtra("userphone"));

        unlock(list);
        // 5 diamonds are fewer than the price of 10, so the unlock is refused and the balance
        // stays at 5.
        assertEquals("余额不足，请充值", ShadowToast.getTextOfLatestToast());
        assertEquals(5, me.diamond);
        // The store's user object is the server's record, so setting the field tops up the balance
        // directly.
        me.diamond = 25;
        unlock(list);
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        // 25 minus the price of 10 leaves 15, and the buyer is recorded on the picture.
        assertEquals(15, me.diamond);
        assertTrue(paid.buyers.contains(me.uid));
        TestSupport.await(() -> list.getChildAt(0).findViewById(R.id.pic_lock).getVisibility() == View.GONE);

        list.getChildAt(1).findViewById(R.id.num_like).performClick();
        TestSupport.await(() -> "1".equals(text(list, 1, R.id.num_like)));
        assertTrue(TestSupport.server().area(PictureHandlers.class).extra(free.id).likes.contains(me.uid));

        // Builds the change broadcast another screen would send: change type 0 with liked false
        // and a count of 0. The free picture's row must go back to "0" likes.
        Bundle like = new Bundle();
        like.putString("pic_id", free.id);
        like.putInt("pic_change_type", 0);
        like.putBoolean("is_pic_like", false);
        like.putInt("pic_like_count", 0);
        PicListObservable.getInstance().notifyPictureChanged(like);
        TestSupport.await(() -> "0".equals(text(list, 1, R.id.num_like)));
        // Removing the paid picture shifts the free one up to row 0, whose like count is now "0".
        PicListObservable.getInstance().notifyPictureDeleted(paid.id);
        TestSupport.await(() -> text(list, 0, R.id.num_like).equals("0") && list.getAdapter().getItemCount() >= 1);
        assertEquals(free.id, ((com.jt.iwala.find.picture.adapter.PicListAdapter) list.getAdapter()).getItem(0).picture.id);
    }

    @Test
    public void anUnlockAnsweredAfterItsRowLeftTheListIsStillTold() {
        Store.User me = Pictures.user("me", 25);
        Store.Picture paid = Pictures.store().addPicture(Pictures.user("ann", 0).uid, "file:///gone.jpg", 10);
        Pictures.signIn(me);
        PicListFragment feed = Pictures.show(new PicListFragment());
        RecyclerView list = Pictures.list(feed.getView().findViewById(R.id.pic_rfrecycleview));
        TestSupport.await(() -> list.getChildCount() >= 1);
        list.getChildAt(0).findViewById(R.id.iv_pic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        // The row is removed after the request is sent but before its reply arrives. The success
        // toast and the charge of 10 must still happen.
        PicListObservable.getInstance().notifyPictureDeleted(paid.id); // the row goes before the answer comes
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        assertEquals(15, me.diamond);
    }

    @Test
    public void oneUsersPicturesComeTwentyAPage() {
        Store.User bob = Pictures.user("bob", 0);
        // With 25 pictures, the first page holds 20. Scrolling to position 19, the last loaded
        // row, requests the next page of the remaining 5.
        for (int i = 0; i < 25; i++) {
            Pictures.store().addPicture(bob.uid, "file:///b" + i + ".jpg", 0);
        }
        Pictures.signIn(Pictures.user("me", 0));
        PicListFragment pictures = new PicListFragment();
        Bundle args = new Bundle();
        // "is_personal_pic" with "userphone" limits the list to that user's pictures.
        args.putBoolean("is_personal_pic", true);
        args.putString("userphone", bob.uid);
        pictures.setArguments(args);
        Pictures.show(pictures);
        RecyclerView list = Pictures.list(pictures.getView().findViewById(R.id.pic_rfrecycleview));
        TestSupport.await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 25);
    }
}
