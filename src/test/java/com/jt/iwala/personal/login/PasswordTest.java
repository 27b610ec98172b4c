/*
 * Drives the two password-change routes against the test API server that TestSupport provides: the
 * login screen's forgot-password link, and an SMS intent built the way the settings screen would
 * build it. changePassword runs the shared SMS-code step, then sets the new password and requires
 * the password screen to finish with RESULT_OK. Each test then checks the outcome on the server's
 * store or at the login screen, and whether a login broadcast went out.
 */
package com.jt.iwala.personal.login;

import static com.jt.iwala.personal.login.HeydoLoginActivityTest.loginBroadcastSent;
import static com.jt.iwala.personal.login.HeydoLoginActivityTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.f1llib.utils.PasswordEncrypter;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Pending server answers are awaited here so that a reply to this test cannot reach the next
     * one.
     */
    @After
    public void noAnswerLeftForTheNextTest() {
        TestSupport.awaitRequests();
    }

    /** The SMS step that {@code toSms} opens, then the new password; the password screen. */
    private static SettingPasswordActivity changePassword(Intent toSms, String phone, String password) {
        SMSIdentityActivity sms = Robolectric.buildActivity(SMSIdentityActivity.class, toSms).setup().get();
        RegisterTest.submitSmsCode(sms, phone, null);
        // The code check is asynchronous; peek leaves the intent in place, so the following
        // getNextStartedActivity still returns it.
        TestSupport.await(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent toPassword = shadowOf(sms).getNextStartedActivity();
        SettingPasswordActivity set = Robolectric.buildActivity(SettingPasswordActivity.class, toPassword).setup().get();
        ((EditText) set.findViewById(R.id.et_input_password)).setText(password);
        set.findViewById(R.id.button_finish).performClick();
        TestSupport.await(set::isFinishing);
        // Only a successful change finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        return set;
    }

    @Test
    public void forgottenPasswordIsReplacedAndLogsIn() {
        TestSupport.server().store.addUser("13800000031", PasswordEncrypter.encrypt("oldpass123"));
        HeydoLoginActivity login = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        // The intent the forget link just started is the SMS step, which is opened here through
        // the shared helper.
        changePassword(shadowOf(login).getNextStartedActivity(), "13800000031", "newpass123");
        // Resetting a forgotten password also logs the user in, so a login broadcast must have
        // been sent.
        assertTrue(loginBroadcastSent());

        HeydoLoginActivity next = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();
        submit(next, "13800000031", "oldpass123");
        // The old password must now be refused with the error toast, while the new one logs in and
        // finishes the screen.
        TestSupport.await(() -> ShadowToast.showedToast("密码错误"));
        submit(next, "13800000031", "newpass123");
        TestSupport.await(next::isFinishing);
    }

    @Test
    public void settingsChangesThePasswordOfTheLoggedInPhone() {
        TestSupport.login("13800000032");
        // Built by hand with TYPE_SET_PASSWORD and the phone, the two extras the SMS screen reads
        // on this route.
        Intent fromSettings = new Intent().putExtra("sms_code", SMSIdentityActivity.TYPE_SET_PASSWORD)
                .putExtra("phone", "13800000032");
        changePassword(fromSettings, "13800000032", "changed123");
        Store.User user = TestSupport.server().store.userByPhone("13800000032");
        // The store keeps the encrypted form, so the expected value is encrypt applied to the
        // plain text.
        assertEquals(PasswordEncrypter.encrypt("changed123"), user.password);
        // Unlike the forgotten-password route, a change made while logged in sends no login
        // broadcast.
        assertFalse(loginBroadcastSent());
    }
}
