/*
 * Robolectric tests of the picture detail screen against the test server. The first test takes the
 * owner through liking, commenting, sharing to QQ and deleting their picture. It checks the
 * server-side like and comment records, the share recorded by ShareAction, the removal from the
 * store, and that PicListObservable broadcast the deleted id. The second test opens a picture
 * removed from the store and checks that the screen still shows the user passed in the intent and
 * does not close.
 */
package com.jt.iwala.picture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.picture.PicListObservable;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.server.PictureHandlers;
import com.jt.iwala.server.Store;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PictureDetailActivity_newTest {
    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(PictureDetailActivity_new screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ownPictureIsLikedCommentedSharedAndDeleted() {
        PictureHandlers pictures = TestSupport.server().area(PictureHandlers.class);
        Store.User me = Pictures.user("me", 0);
        Store.Picture picture = Pictures.store().addPicture(me.uid, "file:///lake.jpg", 0);
        Pictures.signIn(me);
        // Observer arguments are collected so the test can later confirm that the deleted
        // picture's id was broadcast. The observer is registered before the screen starts so no
        // notification is missed.
        List<Object> changes = new ArrayList<>();
        Observer observer = (o, arg) -> changes.add(arg);
        PicListObservable.getInstance().addObserver(observer);
        // The user extra is parsed from the server's JSON for the owner, matching what a list
        // screen would pass.
        Intent intent = new Intent().putExtra("picture_id", picture.id).putExtra("picture_url", picture.url)
                .putExtra("user", (Parcelable) ResponseParser.parseUserEntity(Pictures.store().userJson(me, null).toString()));
        ActivityController<PictureDetailActivity_new> controller =
                Robolectric.buildActivity(PictureDetailActivity_new.class, intent).setup();
        PictureDetailActivity_new screen = controller.get();
        // A like count of 0 means the picture's details have loaded.
        TestSupport.await(() -> "0".equals(text(screen, R.id.pic_like_count)));

        screen.findViewById(R.id.pic_like_count).performClick();
        TestSupport.await(() -> "1".equals(text(screen, R.id.pic_like_count)));
        // The like is checked on the server, not only in the counter.
        assertTrue(pictures.extra(picture.id).likes.contains(me.uid));

        screen.findViewById(R.id.pic_comment_count).performClick();
        ((EditText) screen.findViewById(R.id.edit_comment)).setText("湖");
        // The count text changes as soon as the text is set, with no request involved, so it is
        // asserted without waiting.
        assertEquals("69", text(screen, R.id.tv_num_comment));
        screen.findViewById(R.id.comment_input_send_button).performClick();
        TestSupport.await(() -> "1".equals(text(screen, R.id.pic_comment_count)));
        assertEquals("湖", pictures.extra(picture.id).comments.get(0).text);

        screen.findViewById(R.id.pic_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_qq).performClick();
        // The last entry in ShareAction.shared() is the share the click just started.
        assertEquals(SHARE_MEDIA.QQ, ShareAction.shared().get(ShareAction.shared().size() - 1).getPlatform());

        screen.findViewById(R.id.btn_more).performClick();
        // btn_two in the more dialog deletes the picture, as the store check below confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        TestSupport.await(screen::isFinishing);
        // PicListObservable is a singleton that lives across tests, so the observer is removed
        // before the assertions can fail.
        PicListObservable.getInstance().deleteObserver(observer);
        assertNull(Pictures.store().picture(picture.id));
        assertTrue(changes.contains(picture.id));
        // Runs the rest of the lifecycle so the finished activity is torn down.
        controller.pause().stop().destroy();
    }

    @Test
    public void aPictureDeletedSinceTheListLoadedOpensWithoutItsRecord() {
        Store.User ann = Pictures.user("ann", 0);
        Store.Picture picture = Pictures.store().addPicture(ann.uid, "file:///gone.jpg", 0);
        Pictures.signIn(Pictures.user("me", 0));
        Pictures.store().removePicture(picture.id);
        Intent intent = new Intent().putExtra("picture_id", picture.id)
                .putExtra("user", (Parcelable) ResponseParser.parseUserEntity(Pictures.store().userJson(ann, null).toString()));
        PictureDetailActivity_new screen = Robolectric.buildActivity(PictureDetailActivity_new.class, intent).setup().get();
        // Waits for the screen's pending requests, including the failing detail lookup, before
        // asserting.
        TestSupport.awaitRequests();
        // The name comes from the intent's user, because the picture record no longer exists.
        assertEquals("ann", text(screen, R.id.pic_user_name));
        assertFalse(screen.isFinishing());
    }
}
