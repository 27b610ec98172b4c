/*
 * Robolectric tests of the picture release screen against the test server. Both tests sign in a
 * fresh account, open the screen with a generated image, and wait until it may release and its
 * five prices are loaded. The first picks a price and a title and checks that the store received
 * the picture at that price. The second checks that a refusal by the server and a failed upload
 * each show a toast, close the progress dialog and leave the screen open.
 */
package com.jt.iwala.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.server.PictureHandlers;
import com.jt.iwala.server.Store;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicReleaseActivityTest {
    @Test
    public void releasesTheUploadedPictureAtTheChosenPrice() throws Exception {
        Store.User me = Pictures.user("me", 0);
        Pictures.signIn(me);
        PicReleaseActivity screen = Robolectric.buildActivity(PicReleaseActivity.class,
                new Intent().putExtra("picture_url", Pictures.jpeg())).setup().get();
        RecyclerView prices = (RecyclerView) screen.findViewById(R.id.pic_price_list);
        // getChildCount counts only laid-out rows, so the test waits for more than two rows
        // because it clicks row 2 next.
        TestSupport.await(() -> screen.canRelease && prices.getAdapter().getItemCount() == 5 && prices.getChildCount() > 2);
        assertEquals("免费", ((TextView) prices.getChildAt(0)).getText().toString());
        // The third price row. The assertion below shows that it stands for 20 diamonds, while row
        // 0 is the free option.
        prices.getChildAt(2).performClick();
        ((EditText) screen.findViewById(R.id.edit_pic_title)).setText("晚霞");
        screen.findViewById(R.id.btn_release).performClick();
        // The screen finishes only after a successful upload and release, so this wait marks the
        // end of both requests.
        TestSupport.await(screen::isFinishing);

        List<Store.Picture> mine = Pictures.store().picturesOf(me.uid);
        assertEquals(1, mine.size());
        assertEquals(20, mine.get(0).price);
        // The title is kept in PictureHandlers' own per-picture record, not on Store.Picture.
        assertEquals("晚霞", TestSupport.server().area(PictureHandlers.class).extra(mine.get(0).id).title);
    }

    @Test
    public void aRefusedReleaseOrAFailedUploadIsToldAndTheScreenStays() throws Exception {
        Store.User me = Pictures.user("me", 0);
        Pictures.signIn(me);
        PicReleaseActivity screen = Robolectric.buildActivity(PicReleaseActivity.class,
                new Intent().putExtra("picture_url", Pictures.jpeg())).setup().get();
        RecyclerView prices = (RecyclerView) screen.findViewById(R.id.pic_price_list);
        TestSupport.await(() -> screen.canRelease && prices.getAdapter().getItemCount() == 5);
        ((EditText) screen.findViewById(R.id.edit_pic_title)).setText("  "); // the server refuses a blank title
        screen.findViewById(R.id.btn_release).performClick();
        TestSupport.await(() -> "发布照片失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses the release, the progress dialog is closed and nothing is
        // stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(0, Pictures.store().picturesOf(me.uid).size());

        // The assertTrue proves the screen had saved the photo as temp.jpg in its files dir.
        // Deleting it makes the next upload fail before any release request is sent.
        assertTrue(new File(screen.getFilesDir(), "temp.jpg").delete()); // the upload fails: no file
        screen.findViewById(R.id.btn_release).performClick();
        // The progress dialog appears at once on the click, before the upload finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.await(() -> "上传照片失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The release button can be pressed again, so the user can retry.
        assertTrue(screen.releaseButton.isClickable());
    }
}
