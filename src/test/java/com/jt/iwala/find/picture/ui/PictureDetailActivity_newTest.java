/*
 * Covers the picture detail screen for a viewer and for the owner. For a free picture it toggles a
 * like, posts a comment and shares to WeChat, checking both the labels and the server record. For
 * the owner's paid picture it shows the buyer count, opens the buyers list, pans the image with
 * gyroscope tilt and deletes the picture. PicListObservable must report that deletion. A picture
 * already removed from the store still opens from the intent's own data. Every test opens the
 * screen through open(), which keeps the controller so the @After method can tear the screen down.
 */
package com.jt.iwala.find.picture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.picture.PicListObservable;
import com.jt.iwala.find.picture.gesture_imageview.GestureImageView;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.picture.ui.UnlockActivity;
import com.jt.iwala.server.PictureHandlers;
import com.jt.iwala.server.Store;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PictureDetailActivity_newTest {
    /**
     * Extras (title, likes, comments) live in the picture handlers, beside the store's picture
     * records.
     */
    private final PictureHandlers pictures = TestSupport.server().area(PictureHandlers.class);

    /**
     * Set by open(); close() assumes every test called open(), or it would dereference null.
     */
    private ActivityController<PictureDetailActivity_new> controller;

    /** The screen's sensor timer stops with it. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private PictureDetailActivity_new open(Store.Picture picture, Store.User owner) {
        Intent intent = new Intent().putExtra("picture_id", picture.id).putExtra("picture_url", picture.url)
                .putExtra("user", (Parcelable) ResponseParser.parseUserEntity(Pictures.store().userJson(owner, null).toString()));
        // setup() runs the full lifecycle through resume and visible, so the screen's first
        // requests go out at once.
        controller = Robolectric.buildActivity(PictureDetailActivity_new.class, intent).setup();
        return controller.get();
    }

    private static String text(PictureDetailActivity_new screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void likesCommentsAndSharesAFreePicture() {
        Store.User ann = Pictures.user("ann", 0);
        Store.Picture picture = Pictures.store().addPicture(ann.uid, "file:///sea.jpg", 0);
        pictures.extra(picture.id).title = "海";
        Store.User me = Pictures.user("me", 0);
        Pictures.signIn(me);
        PictureDetailActivity_new screen = open(picture, ann);
        // The like count starts at "0" once the detail request has answered.
        TestSupport.await(() -> "0".equals(text(screen, R.id.pic_like_count)));
        assertEquals("ann", text(screen, R.id.pic_user_name));
        // For a viewer who does not own the picture, the buyer count and the owner's "more" button
        // stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pic_unlock_count).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_more).getVisibility());

        screen.findViewById(R.id.pic_like_count).performClick();
        TestSupport.await(() -> "1".equals(text(screen, R.id.pic_like_count)));
        assertTrue(pictures.extra(picture.id).likes.contains(me.uid));
        // A second tap removes the like, so the like acts as a toggle on both the label and the
        // server.
        screen.findViewById(R.id.pic_like_count).performClick();
        TestSupport.await(() -> "0".equals(text(screen, R.id.pic_like_count)));
        assertFalse(pictures.extra(picture.id).likes.contains(me.uid));

        screen.findViewById(R.id.pic_comment_count).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_comment_container).getVisibility());
        screen.findViewById(R.id.comment_input_send_button).performClick();
        // Sending with an empty input must not post anything; idling the looper lets any toast or
        // request from that tap settle first.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.edit_comment)).setText("好看");
        // The counter reads "68" once the two-character text is set.
        assertEquals("68", text(screen, R.id.tv_num_comment));
        screen.findViewById(R.id.comment_input_send_button).performClick();
        // The comment count turns to "1" only after the server has stored the comment. The server
        // record then holds the text, and the input panel closes.
        TestSupport.await(() -> "1".equals(text(screen, R.id.pic_comment_count)));
        assertEquals(1, pictures.extra(picture.id).comments.size());
        assertEquals("好看", pictures.extra(picture.id).comments.get(0).text);
        assertEquals(View.GONE, screen.findViewById(R.id.edit_comment_container).getVisibility());

        screen.findViewById(R.id.pic_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();
        // ShareAction.shared() records each share started, and the last one is read here. The text
        // is the picture's title, and the link ends with the image's file name and the title.
        ShareAction shared = ShareAction.shared().get(ShareAction.shared().size() - 1);
        assertEquals(SHARE_MEDIA.WEIXIN, shared.getPlatform());
        assertEquals("海", shared.getText());
        assertTrue(shared.getTargetUrl().endsWith("/share/picture/sea.jpg?desc=海"));
    }

    @Test
    public void ownPaidPictureShowsBuyersPansWithTiltAndIsDeleted() throws Exception {
        // A gyroscope is registered on the shadow sensor manager before the screen opens, so the
        // screen finds it when it registers its listener.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensors.addSensor(gyroscope);
        Store.User me = Pictures.user("me", 0);
        // The picture is a real JPEG file, so it can be decoded into the image view below.
        Store.Picture picture = Pictures.store().addPicture(me.uid, Pictures.jpeg().toString(), 10);
        // A second user buys the picture through the store, which makes the buyer count 1.
        Pictures.store().unlock(Pictures.user("amy", 10), picture);
        Pictures.signIn(me);
        List<Object> changes = new ArrayList<>();
        // Records every notification from PicListObservable, so the deletion's broadcast can be
        // checked after the screen closes.
        Observer observer = (o, arg) -> changes.add(arg);
        PicListObservable.getInstance().addObserver(observer);
        PictureDetailActivity_new screen = open(picture, me);
        TestSupport.await(() -> "1".equals(text(screen, R.id.pic_unlock_count)));
        assertEquals(View.GONE, screen.findViewById(R.id.pic_share).getVisibility());

        screen.findViewById(R.id.pic_unlock_count).performClick();
        Intent buyers = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), buyers.getComponent().getClassName());
        assertEquals(picture.id, buyers.getStringExtra("picture_id"));

        GestureImageView image = (GestureImageView) screen.findViewById(R.id.image);
        // Fresco's decode does not complete under Robolectric: the picture is handed over as its subscriber does
        image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(picture.url).getPath()));
        float centre = image.getImageX();
        // Two events 20 ms apart, each turning at 2 on the y axis, give the screen a rate and a
        // time step to integrate.
        for (int i = 1; i <= 2; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0f, 2f, 0f})
                    .setTimestamp(i * 20_000_000L).build());
        }
        // Each poll advances the main looper by 50 ms for the screen's timer, until the image has
        // moved right of its starting x.
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return image.getImageX() > centre;
        });

        screen.findViewById(R.id.btn_more).performClick();
        // In the "more" dialog, the second button deletes the picture, after which the screen
        // finishes. The store then has no record, and observers received the picture id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        TestSupport.await(screen::isFinishing);
        PicListObservable.getInstance().deleteObserver(observer);
        assertEquals(null, Pictures.store().picture(picture.id));
        assertTrue(changes.contains(picture.id));
    }

    @Test
    public void aPictureDeletedSinceTheListLoadedOpensWithoutItsRecord() {
        Store.User ann = Pictures.user("ann", 0);
        Store.Picture picture = Pictures.store().addPicture(ann.uid, "file:///gone.jpg", 0);
        Pictures.signIn(Pictures.user("me", 0));
        // The record is removed after the id and URL were taken, as though another user deleted it
        // after the list loaded.
        Pictures.store().removePicture(picture.id);
        PictureDetailActivity_new screen = open(picture, ann);
        // After all requests finish, the screen still shows the owner from the intent and stays
        // open.
        TestSupport.awaitRequests();
        assertEquals("ann", text(screen, R.id.pic_user_name));
        assertFalse(screen.isFinishing());
    }
}
