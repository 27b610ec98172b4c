/*
 * Exercises PersonalInfoActivity for a logged-in LoggedIn user: editing the nickname through
 * PersonalEditAttributeActivity, choosing a gender in a dialog, redrawing on a UserInfoEvent,
 * cancelling the camera, and logging out. Edits go to the server and show on the screen only when
 * the server accepts them. The gender test makes the server refuse a change by logging the
 * device's guid out on the server.
 */
package com.jt.iwala.personal.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.event.user.UserInfoEvent;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    @Test
    public void editedNicknameIsSavedAndShownAgain() {
        Store.User user = LoggedIn.user(0, 0);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // The nickname row starts the attribute editor; its intent is used to build the editor.
        info.findViewById(R.id.person_info_nickname_rl).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        PersonalEditAttributeActivity editor = Robolectric.buildActivity(PersonalEditAttributeActivity.class, edit).setup().get();
        EditText text = (EditText) editor.findViewById(R.id.personal_edit_attribute_nickname);
        assertEquals("小明", text.getText().toString());
        text.setText("大明");
        // The title bar's right text saves the edit and finishes the editor once the server
        // accepts it.
        editor.findViewById(R.id.right_text).performClick();
        TestSupport.await(editor::isFinishing);
        assertEquals("大明", user.nickname);
        // The info screen shows the new name without being rebuilt.
        assertEquals("大明", ((TextView) info.findViewById(R.id.person_nickname)).getText().toString());
    }

    @Test
    public void genderChoiceIsSavedAndTheUserInfoEventRedraws() {
        Store.User user = LoggedIn.user(0, 0);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        TextView sex = (TextView) info.findViewById(R.id.person_sex);
        info.findViewById(R.id.person_info_sex_rl).performClick();
        // Choosing the female option stores gender 2, and the label changes once the server
        // accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_dialog_female_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_dialog_btn_finish).performClick();
        TestSupport.await(() -> "女".equals(sex.getText().toString()));
        assertEquals(2, user.gender);
        // finish again without a choice sends nothing; a change the server refuses is not shown
        info.findViewById(R.id.person_info_sex_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_dialog_btn_finish).performClick();
        // Nothing visible changes here, so the test waits for requests to drain before checking
        // that the gender is unchanged.
        TestSupport.awaitRequests();
        assertEquals(2, user.gender);
        // Once the device's guid is logged out on the server, the next gender update is refused
        // and the label keeps showing the earlier choice.
        TestSupport.server().store.logout(DeviceUtils.getGuid());
        // The dialog opened for the second change is still the latest, so the new choice is made
        // in it.
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_dialog_male_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_dialog_btn_finish).performClick();
        TestSupport.awaitRequests();
        assertEquals("女", sex.getText().toString());

        user.nickname = "新名字";
        UserInfo fresh = new UserInfo();
        // The event carries a user parsed from the server's own JSON, the same way a real response
        // would be parsed.
        fresh.setUser(ResponseParser.parseUserEntity(TestSupport.server().store.userJson(user, null).toString()));
        EventBus.getDefault().post(new UserInfoEvent(fresh));
        // Checked right after posting, so the screen must redraw before post returns.
        assertEquals("新名字", ((TextView) info.findViewById(R.id.person_nickname)).getText().toString());
    }

    @Test
    public void aCancelledCameraStartsNoCrop() {
        LoggedIn.user(0, 0);
        // External storage is reported as mounted before the camera path starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        info.findViewById(R.id.person_info_portrait_rl).performClick();
        // Taking a picture opens the attribute editor, which in turn starts the camera intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_take_pictures).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        PersonalEditAttributeActivity editor = Robolectric.buildActivity(PersonalEditAttributeActivity.class, edit).setup().get();
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(editor).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled capture must not start a crop.
        assertNull(shadowOf(editor).getNextStartedActivity());
        // Waiting for requests keeps any still-pending reply from reaching the next test.
        TestSupport.awaitRequests();
    }

    @Test
    public void logoutClearsTheLoginAndTellsTheApp() {
        LoggedIn.user(0, 0);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        info.findViewById(R.id.person_logout_rl).performClick();
        // Logging out finishes the screen at once, without waiting for the server.
        assertTrue(info.isFinishing());
        Application app = HeydoApplication.instance;
        assertEquals("com.jt.iwala.LOGOUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The local account preferences are emptied.
        assertTrue(app.getSharedPreferences("heydo_account", 0).getAll().isEmpty());
        // The server-side logout is asynchronous, so the test waits until the guid maps to no
        // user.
        TestSupport.await(() -> TestSupport.server().store.userByGuid(DeviceUtils.getGuid()) == null);
        assertNull(TestSupport.server().store.userByGuid(DeviceUtils.getGuid()));
    }
}
