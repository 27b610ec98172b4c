/*
 * Exercises the main tab screen end to end against the test server and TIMManager. The tests cover
 * tab gating by login, the go-live tab's IM prerequisite, extras read on start (upgrade info and
 * push payloads), broadcasts the screen reacts to, the unread badge, forced-offline handling, a
 * camera round trip during a call, and recreation. Small helpers tap a tab by index, take the
 * class name of the next started screen, and check a fragment by tag; TestSupport.awaitRequests
 * runs after each test, even a failed one.
 */
package com.jt.iwala.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.manager.RoomStateManager;
import com.jt.iwala.data.model_new.AppInitialEntity;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.picture.ui.PictureDetailActivity_new;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.picture.Pictures;
import com.jt.iwala.server.Store;
import com.tencent.TIMManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class FcMainActivityTest {
    @After
    public void tearDown() {
        TestSupport.awaitRequests();
    }

    private static void tap(FcMainActivity main, int tab) {
        ((RadioGroup) main.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
        TestSupport.await(() -> true);
    }

    /**
     * Consumes the next started Intent and yields null when there is none, which is how the first
     * go-live tap is shown to start nothing.
     */
    private static String next(FcMainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * A tag never added and a hidden fragment both count as not shown, so the home check works
     * before any other tab's fragment exists.
     */
    private static boolean shown(FcMainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void tabsNeedLoginAndTheGoLiveTabOpensTheReleaseScreen() {
        // Clearing the saved phone starts the test logged out, which makes every tab other than
        // home (index 0) send the user to the login screen instead of switching fragments.
        UserPhoneManager.getInstance().clearPhone(HeydoApplication.instance);
        TestSupport.server();
        FcMainActivity main = Robolectric.buildActivity(FcMainActivity.class).setup().get();
        assertEquals(5, ((RadioGroup) main.findViewById(R.id.tab_bar)).getChildCount());
        assertTrue(shown(main, FcMainActivity.HOME_TAG));
        // Tabs 1 to 4 of the five: each must open the login screen and leave home visible.
        for (int tab = 1; tab < 5; tab++) {
            tap(main, tab);
            assertEquals("com.jt.iwala.personal.login.HeydoLoginActivity", next(main));
            assertTrue(shown(main, FcMainActivity.HOME_TAG));
        }

        // The login happens after the screen exists, so this same instance must now let the tabs
        // switch.
        TestSupport.login("13800001001");
        TestSupport.server().store.userByPhone("13800001001").poster = "file:///poster.jpg";
        // Resets the room state so the go-live tab starts with the live rooms' IM not logged in.
        RoomStateManager.getInstance().reset();
        tap(main, 1);
        assertTrue(shown(main, FcMainActivity.PICTURE_TAG));
        tap(main, 3);
        assertTrue(shown(main, FcMainActivity.MESSAGE_TAG));
        tap(main, 4);
        assertTrue(shown(main, FcMainActivity.MY_TAG));
        tap(main, 2); // not in the live rooms' IM yet: the sig is renewed and the IM login made first
        TestSupport.await(() -> RoomStateManager.getInstance().isImLoggedIn());
        assertEquals(null, next(main));
        // The second tap, with the IM logged in, opens the release screen with a bitmap extra
        // while the shown fragment stays the one from tab 4.
        tap(main, 2);
        Intent release = shadowOf(main).getNextStartedActivity();
        assertEquals("com.jt.iwala.live.live.ReleaseActivity", release.getComponent().getClassName());
        assertNotNull(release.getParcelableExtra("bitmap"));
        assertTrue(shown(main, FcMainActivity.MY_TAG));

        main.sendBroadcast(new Intent("com.jt.iwala.LOGOUT"));
        TestSupport.await(() -> shown(main, FcMainActivity.HOME_TAG));
        assertFalse(shown(main, FcMainActivity.MY_TAG));
    }

    @Test
    public void upgradePushUnreadBadgeAndForcedOffline() {
        // The uid is kept both to wait on the IM login after the simulated restart and to address
        // the push to this same account.
        String uid = TestSupport.login("13800001002").getUser().get_uid();
        TIMManager.getInstance().forceOffline(); // a restart: the login is saved, IM is not logged in
        AppInitialEntity.VersionInfo info = new AppInitialEntity.VersionInfo();
        info.version_code = 99;
        info.version_name = "9.9";
        info.upgrade_type = "1";
        PushEntity push = new PushEntity();
        push.type = 3;
        push.user_id = uid;
        Bundle extras = new Bundle();
        extras.putParcelable("push", push);
        Intent intent = new Intent(HeydoApplication.instance, FcMainActivity.class)
                .putExtra("upgrade_info", info).putExtra("push", extras);
        FcMainActivity main = Robolectric.buildActivity(FcMainActivity.class, intent).setup().get();
        // Starting with a saved login must log the IM back in as this uid before the dialog and
        // push checks.
        TestSupport.await(() -> uid.equals(TIMManager.getInstance().getLoginUser()));
        assertEquals("发现新版本 9.9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The push's chat screen is started asynchronously, so the test waits with peek before
        // taking the Intent.
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.jt.iwala.message.im.ChatActivity", chat.getComponent().getClassName());
        assertEquals("user1002", ((com.jt.iwala.data.model_new.UserEntity) chat.getSerializableExtra("peer_info")).getNickname());

        // The top-up broadcast also starts its screen asynchronously; the bound-connection count
        // then checks that exactly one service binding exists on the application.
        main.sendBroadcast(new Intent(Constants.AgoraActions.NO_MONEY_TOPUP));
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.jt.iwala.personal.me.TopUpExchangeActivity", next(main));
        assertEquals(1, shadowOf(HeydoApplication.instance).getBoundServiceConnections().size()); // AudioService

        // A count of 5 is shown as is, while 120 is shown as "N"; the same TextView is reused for
        // both counts.
        main.setPendingCount(5);
        TextView badge = findBadge(main);
        assertEquals("5", badge.getText().toString());
        main.setPendingCount(120);
        assertEquals("N", badge.getText().toString());

        // A second forced offline while the screen is open shows the offline dialog; after its
        // negative button the test waits until IM is logged in as uid again.
        TIMManager.getInstance().forceOffline();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下线通知", shadowOf(offline).getTitle().toString());
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> uid.equals(TIMManager.getInstance().getLoginUser()));
    }

    @Test
    public void aPicturePushOpensThePictureWithItsOwner() {
        TestSupport.login("13800001003");
        // The picture belongs to another account, so the owner name on the detail screen can be
        // told apart from the signed-in user.
        Store.User owner = Pictures.user("画家", 0);
        PushEntity push = new PushEntity();
        push.type = 1;
        push.picture_id = Pictures.store().addPicture(owner.uid, "file:///lake.jpg", 0).id;
        Bundle extras = new Bundle();
        extras.putParcelable("push", push);
        FcMainActivity main = Robolectric.buildActivity(FcMainActivity.class,
                new Intent(HeydoApplication.instance, FcMainActivity.class).putExtra("push", extras)).setup().get();
        // The push Intent is taken from the main screen and run as its own activity, since
        // Robolectric does not start the next screen by itself.
        ActivityController<PictureDetailActivity_new> picture =
                Robolectric.buildActivity(PictureDetailActivity_new.class, shadowOf(main).getNextStartedActivity()).setup();
        TextView name = picture.get().findViewById(R.id.pic_user_name);
        TestSupport.await(() -> "画家".equals(name.getText().toString()));
        assertEquals("0", ((TextView) picture.get().findViewById(R.id.pic_like_count)).getText().toString());
        // The detail screen has its own controller outside the main screen, so it is taken through
        // pause, stop and destroy here.
        picture.pause().stop().destroy();
    }

    @Test
    public void aPhotoTakenInACallReachesThePreview() throws Exception {
        TestSupport.login("13800001004");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FcMainActivity main = Robolectric.buildActivity(FcMainActivity.class).setup().get();
        // The photo broadcast arrives while a call is TALKING; the status goes back to FREE only
        // after the camera result, before the preview check.
        AudioHelper.status = AudioHelper.AudioStatus.TALKING;
        // as on a device for targetSdkVersion 24 and up: a file:// link handed to another app throws
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // The finally block turns the StrictMode check off again even if the wait fails, because
        // the VM policy is process-wide and would affect later tests.
        try {
            main.sendBroadcast(new Intent(Constants.AgoraActions.TAKEN_PHOTO).putExtra("is_from_photo", true));
            TestSupport.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The result carries no data, so the screen must find the photo at the Uri it chose;
        // writing through the content resolver needs that Uri to be one the resolver can open.
        try (OutputStream photo = main.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { // the camera app saves its photo
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        assertEquals("com.jt.iwala.audio.ui.PrivatePicPreviewActivity", next(main));
        TestSupport.await(() -> new File(main.getFilesDir(), "temp.jpg").length() > 0); // compressed for the upload
    }

    @Test
    public void theHomeGridStillShowsWhenTheScreenIsRecreated() {
        Pictures.user("旋转", 0);
        // After recreate the grid is read from the new instance that controller.get() returns, not
        // from the destroyed one.
        ActivityController<FcMainActivity> controller = Robolectric.buildActivity(FcMainActivity.class).setup();
        controller.recreate(); // the device turned, or its dark mode changed
        RecyclerView list = Pictures.list(controller.get().findViewById(R.id.home_recycleview));
        TestSupport.await(() -> list.getChildCount() > 0);
    }

    /**
     * Relies on the badge being the last child of tab_root; any view added after it would make the
     * cast fail or return the wrong view.
     */
    private static TextView findBadge(FcMainActivity main) {
        android.view.ViewGroup root = (android.view.ViewGroup) main.findViewById(R.id.tab_root);
        return (TextView) root.getChildAt(root.getChildCount() - 1);
    }
}
