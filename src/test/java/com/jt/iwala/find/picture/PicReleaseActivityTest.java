/*
 * Drives the picture release screen from the feed through to the server. The first test picks a
 * price and a title, releases the picture, and checks the stored price, the title, the uploaded
 * file and the feed's new first row. The second test covers the failure paths. A tap made before
 * the price list has been handled does nothing. A title the server refuses keeps the screen open.
 * A missing compressed file makes the upload fail and gives the button back.
 */
package com.jt.iwala.find.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.find.picture.ui.PicListFragment;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.server.PictureHandlers;
import com.jt.iwala.server.Store;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PicReleaseActivityTest {
    @Test
    public void releasedPictureIsUploadedPricedAndInTheFeed() throws Exception {
        Store.User me = Pictures.user("me", 0);
        Pictures.signIn(me);
        PicListFragment feed = Pictures.show(new PicListFragment());
        RecyclerView rows = Pictures.list(feed.getView().findViewById(R.id.pic_rfrecycleview));

        // Opening the create screen from the feed only records the intent; that intent is then
        // replayed into a real PicReleaseActivity so the screen gets the same extras.
        IntentUtils.gotoPictureCreate(feed.getActivity(), Pictures.jpeg());
        Intent started = shadowOf(feed.getActivity()).getNextStartedActivity();
        PicReleaseActivity screen = Robolectric.buildActivity(PicReleaseActivity.class, started).setup().get();
        RecyclerView prices = (RecyclerView) screen.findViewById(R.id.pic_price_list);
        // Waits for all five prices and for at least two laid-out rows, because row 1 is read and
        // tapped next.
        TestSupport.await(() -> prices.getAdapter().getItemCount() == 5 && prices.getChildCount() > 1);
        assertEquals("10金币", ((TextView) prices.getChildAt(1)).getText().toString());
        screen.findViewById(R.id.right_text).performClick();
        // Tapping release with no title is refused locally with a toast, before anything is sent
        // to the server.
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());

        // Row 1 is the 10-coin price, which is why the stored price is checked against 10 below.
        prices.getChildAt(1).performClick();
        ((EditText) screen.findViewById(R.id.edit_pic_title)).setText("山");
        screen.findViewById(R.id.right_text).performClick();
        TestSupport.await(screen::isFinishing);
        Store.Picture released = Pictures.store().picturesOf(me.uid).get(0);
        assertEquals(10, released.price);
        assertEquals("山", TestSupport.server().area(PictureHandlers.class).extra(released.id).title);
        File uploaded = new File(Uri.parse(released.url).getPath());
        // The stored URL must point to an existing file other than the screen's temp.jpg scratch
        // file, so the upload has to have produced its own copy.
        assertEquals(true, uploaded.isFile() && !uploaded.getPath().equals(RuntimeEnvironment.getApplication().getFilesDir() + "/temp.jpg"));
        // The feed observes releases; the new picture must become its first row without a manual
        // refresh.
        TestSupport.await(() -> rows.getAdapter().getItemCount() > 0
                && ((com.jt.iwala.find.picture.adapter.PicListAdapter) rows.getAdapter()).getItem(0).picture.id.equals(released.id));
    }

    @Test
    public void aTapBeforeThePricesWaitsAndAFailedReleaseOrUploadLeavesTheScreenUsable() throws Exception {
        Store.User me = Pictures.user("me", 0);
        Pictures.signIn(me);
        // resumed without visible(), which would run the main looper (and handle the price list's answer)
        PicReleaseActivity screen = Robolectric.buildActivity(PicReleaseActivity.class,
                new Intent().putExtra("picture_url", Pictures.jpeg())).create().start().postCreate(null).resume().get();
        ((EditText) screen.findViewById(R.id.edit_pic_title)).setText("  ");
        // Polls the private pictureCompressed flag for up to 500 × 10 ms, about five seconds,
        // because compression runs off the main thread.
        for (int i = 0; i < 500 && !ReflectionHelpers.<Boolean>getField(screen, "pictureCompressed"); i++) {
            Thread.sleep(10);
        }
        // compressed, and the price list's answer not yet handled (the main looper has not run)
        screen.findViewById(R.id.right_text).performClick();
        // No progress dialog appears, so the tap was ignored while the prices were still
        // unhandled.
        assertNull(ShadowDialog.getLatestDialog());

        RecyclerView prices = (RecyclerView) screen.findViewById(R.id.pic_price_list);
        // The await lets the main looper run, which delivers the price list.
        TestSupport.await(() -> prices.getAdapter().getItemCount() == 5);
        screen.findViewById(R.id.right_text).performClick(); // the server refuses a blank title
        TestSupport.await(() -> "发布照片失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(0, Pictures.store().picturesOf(me.uid).size());
        // temp.jpg is the compressed scratch file. Deleting it makes the next upload fail, and the
        // assertion shows the file did exist.
        assertTrue(new File(screen.getFilesDir(), "temp.jpg").delete()); // the upload fails: no file
        screen.findViewById(R.id.right_text).performClick();
        // The progress dialog shows at once and must close after the failure, leaving the release
        // button clickable and the screen open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.findViewById(R.id.right_text).isClickable());
        assertFalse(screen.isFinishing());
    }
}
