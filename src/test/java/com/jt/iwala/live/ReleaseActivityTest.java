/*
 * Drives the two release screens under Robolectric: each test signs in a fresh account at a chosen
 * level, opens the screen with a small bitmap extra, clicks its buttons and checks the toast, the
 * chooser dialog or the Intent it starts, and that the screen then finishes. AudioHelper.status is
 * a static shared by all tests, so the tests that change it depend on the @After reset.
 */
package com.jt.iwala.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.live.live.ReleaseActivity;
import com.jt.iwala.live.live.ReleaseLiveActivity;
import com.jt.iwala.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReleaseActivityTest {

    /**
     * LiveUsers.login always creates level 2, so the wanted level is set afterwards and the app's
     * UserInfo is parsed again from the store JSON; without that second parse, open(..., 3) would
     * still show level 2 to the screen.
     */
    private static <T extends Activity> T open(Class<T> screen, int level) {
        Store.User me = LiveUsers.login("主播候选", 0);
        me.experience = Store.experienceFor(level);
        HeydoApplication.instance.getUserInfo().setUser(com.jt.iwala.data.parser.ResponseParser.parseUserEntity(
                LiveUsers.store().userJson(me, null).toString()));
        // The 36×64 bitmap is the only source the blurred background has; the first test checks
        // just that a drawable was set.
        Intent intent = new Intent(HeydoApplication.instance, screen)
                .putExtra("bitmap", Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @After
    public void callEnds() {
        // Runs even after a failed assertion, so a test left in TALKING cannot block the audio
        // button in later tests.
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
    }

    @Test
    public void voiceOrderWaitsForTheCallAndALowLevelCannotReleaseAPicture() {
        // Level 2 is below the picture threshold that level 3 in the next test passes, so the
        // picture button only shows a toast and starts nothing.
        ReleaseActivity activity = open(ReleaseActivity.class, 2);
        assertNotNull(((ImageView) activity.findViewById(R.id.blur_image_view)).getDrawable());
        activity.findViewById(R.id.btn_goto_picture_create).performClick();
        assertEquals("等级达到3级才能发布图片直播", ShadowToast.getTextOfLatestToast());

        // While a call is TALKING the audio button is refused with a toast; only once the status
        // is FREE does it start the audio room screen and finish.
        AudioHelper.status = AudioHelper.AudioStatus.TALKING;
        activity.findViewById(R.id.btn_goto_audio_create).performClick();
        assertEquals("通话中，请稍后再试", ShadowToast.getTextOfLatestToast());
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        activity.findViewById(R.id.btn_goto_audio_create).performClick();
        assertEquals("com.jt.iwala.find.audio.ui.AudioRoomCreateActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureFromTheAlbumGoesToTheReleaseScreen() {
        ReleaseActivity activity = open(ReleaseActivity.class, 3);
        activity.findViewById(R.id.btn_goto_picture_create).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // btn_two in the chooser dialog is the album choice, which starts ACTION_PICK for a
        // result.
        picker.findViewById(R.id.btn_two).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Feeding the content Uri back as the pick result must forward exactly that Uri as
        // picture_url.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent release = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.jt.iwala.find.picture.PicReleaseActivity", release.getComponent().getClassName());
        assertEquals(picture, release.getParcelableExtra("picture_url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherVersionTakesACameraPictureToThePictureReleaseScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Level 5 clears the picture threshold, and storage was reported mounted before the camera
        // choice is made.
        ReleaseLiveActivity activity = open(ReleaseLiveActivity.class, 5);
        activity.findViewById(R.id.btn_goto_picture_create).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data Intent, so the Uri in picture_url can only come from
        // the EXTRA_OUTPUT the screen put into its own capture Intent, which the next assertion
        // compares.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent release = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.jt.iwala.picture.PicReleaseActivity", release.getComponent().getClassName());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), release.getParcelableExtra("picture_url"));
        assertTrue(activity.isFinishing());
    }
}
