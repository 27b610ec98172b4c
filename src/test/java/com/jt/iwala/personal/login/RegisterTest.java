/*
 * Covers registration, which goes from the login screen through an SMS code to the personal-info
 * screen with an uploaded avatar, and the two SMS-step refusals: a phone that is already taken and
 * a wrong code. submitSmsCode is shared with PasswordTest. It reads the code the server actually
 * sent from LoginHandlers, so no test hard-codes a code. Results pass back down the chain of
 * screens, and each screen must finish in turn.
 */
package com.jt.iwala.personal.login;

import static com.jt.iwala.personal.login.HeydoLoginActivityTest.loginBroadcastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.utils.PasswordEncrypter;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.server.LoginHandlers;
import com.jt.iwala.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void noAnswerLeftForTheNextTest() {
        TestSupport.awaitRequests();
    }

    /** Gets a code for the phone on the SMS screen and submits it (or {@code code} if given); the screen's result. */
    static void submitSmsCode(SMSIdentityActivity sms, String phone, String code) {
        ((EditText) sms.findViewById(R.id.et_input_phone_number)).setText(phone);
        // Requesting a code is asynchronous; the button's countdown text is the visible sign that
        // the server accepted the phone.
        TextView getCode = (TextView) sms.findViewById(R.id.button_get_identity);
        getCode.performClick();
        // Only after the countdown starts does the server hold a code, so lastCode cannot be read
        // any earlier.
        TestSupport.await(() -> getCode.getText().toString().endsWith("秒后重试"));
        // A null code argument means the real code is submitted; any other value tests the refusal
        // of a wrong code.
        String sent = TestSupport.server().area(LoginHandlers.class).lastCode(phone);
        ((EditText) sms.findViewById(R.id.et_input_identity_number)).setText(code != null ? code : sent);
        // The check runs asynchronously, so callers wait for its effect, either a started activity
        // or a hint.
        sms.findViewById(R.id.button_submit_identy).performClick();
    }

    @Test
    public void registerWithUploadedAvatarEndsLoggedIn() {
        HeydoLoginActivity login = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();
        login.findViewById(R.id.button_register).performClick();
        Intent toSms = shadowOf(login).getNextStartedActivity();
        SMSIdentityActivity sms = Robolectric.buildActivity(SMSIdentityActivity.class, toSms).setup().get();
        submitSmsCode(sms, "13800000021", null);
        TestSupport.await(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent toInfo = shadowOf(sms).getNextStartedActivity();
        SetPersonalInfoActivity info = Robolectric.buildActivity(SetPersonalInfoActivity.class, toInfo).setup().get();
        // The info screen opens with this default birthday already filled in.
        assertEquals("1995-1-1", ((TextView) info.findViewById(R.id.register_user_birthday)).getText().toString());

        ((EditText) info.findViewById(R.id.et_register_nick_name)).setText("小明");
        ((EditText) info.findViewById(R.id.et_register_password)).setText("12345678");
        // The male choice is stored on the server as gender 1, which is checked after registering.
        info.findViewById(R.id.male_layout).performClick();
        info.findViewById(R.id.user_head_image).performClick();
        // The second button of the photo dialog starts a picker; its result is the content URI fed
        // back next, which makes the screen start a crop intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Cleared so that the wait below passes only once a new value is recorded after the crop
        // result; that value must then equal the poster the server saved.
        Logger.url = null;
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888)));
        TestSupport.await(() -> Logger.url != null);

        info.findViewById(R.id.button_finish).performClick();
        TestSupport.await(info::isFinishing);
        // A finished registration logs in and broadcasts it.
        assertTrue(loginBroadcastSent());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Store.User user = TestSupport.server().store.userByPhone("13800000021");
        assertEquals(Logger.url, user.poster);
        assertEquals("小明", user.nickname);
        assertEquals(1, user.gender);
        assertEquals(PasswordEncrypter.encrypt("12345678"), user.password);

        // Passing RESULT_OK back up the chain makes the SMS and login screens finish as well.
        shadowOf(sms).receiveResult(toInfo, Activity.RESULT_OK, null);
        shadowOf(login).receiveResult(toSms, Activity.RESULT_OK, null);
        assertTrue(sms.isFinishing() && login.isFinishing());
    }

    @Test
    public void takenPhoneAndWrongCodeAreMarked() {
        // The phone is already registered, so asking for a code must show the taken-phone hint
        // instead of sending one.
        TestSupport.server().store.addUser("13800000022", "x");
        Intent intent = new Intent().putExtra("sms_code", SMSIdentityActivity.TYPE_REGISTER);
        SMSIdentityActivity sms = Robolectric.buildActivity(SMSIdentityActivity.class, intent).setup().get();
        TextView phoneHint = (TextView) sms.findViewById(R.id.tv_phone_number_fault_hint);
        ((EditText) sms.findViewById(R.id.et_input_phone_number)).setText("13800000022");
        sms.findViewById(R.id.button_get_identity).performClick();
        TestSupport.await(() -> phoneHint.getVisibility() == View.VISIBLE);
        assertEquals("该手机号已注册", phoneHint.getText().toString());

        TextView codeHint = (TextView) sms.findViewById(R.id.tv_identity_number_fault_hint);
        // Read before submitSmsCode requests a code for this phone, so it is null; the submitted
        // "abc" cannot match whatever code is sent later.
        String sent = TestSupport.server().area(LoginHandlers.class).lastCode("13800000023");
        submitSmsCode(sms, "13800000023", "abc");
        TestSupport.await(() -> codeHint.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", codeHint.getText().toString());
        // A wrong code must not open the next screen.
        assertNull(shadowOf(sms).getNextStartedActivity());
        assertNull(sent);
    }
}
