/*
 * Tests HeydoLoginActivity1, the SMS-code login, and the HeydoLoginFootActivity sheet, which
 * either hands off to it or signs in through login_qq. Both paths must finish the screen, send the
 * login broadcast and store the user in HeydoApplication. The same uid must also be logged into
 * TIMManager. Time is advanced by idling the main Looper, so the countdown and delayed logins run
 * without real waiting.
 */
package com.jt.iwala.personal.login;

import static com.jt.iwala.personal.login.HeydoLoginActivityTest.loginBroadcastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.server.LoginHandlers;
import com.tencent.TIMManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeydoLoginActivity1Test {

    @After
    public void noAnswerLeftForTheNextTest() {
        // Lets every pending server request answer after each test, so no late callback changes
        // the next test's state.
        TestSupport.awaitRequests();
    }

    @Test
    public void smsCodeLoginWithCountdown() {
        String uid = TestSupport.login("13800000011").getUser().get_uid();
        TIMManager.getInstance().expireUserSig(); // logged out of IM; the server hands out a new sig below
        TestSupport.server().store.user(uid).sig = null;
        HeydoLoginActivity1 login = Robolectric.buildActivity(HeydoLoginActivity1.class).setup().get();
        TextView codeButton = (TextView) login.findViewById(R.id.btn_get_identity_number);
        ((EditText) login.findViewById(R.id.et_user_name)).setText("13800000011");
        LoginHandlers sms = TestSupport.server().area(LoginHandlers.class);

        // The code request goes to the test server, and the countdown starts on the main looper
        // only once it has answered.
        codeButton.performClick();
        TestSupport.await(() -> sms.lastCode("13800000011") != null);
        TestSupport.awaitRequests();
        // Only 100 ms after the answer, the label must already show 59 seconds left. After 60 s
        // more, the button must read as a fresh request again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("59秒后重试", codeButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", codeButton.getText().toString());

        ((EditText) login.findViewById(R.id.et_password)).setText("000000".equals(sms.lastCode("13800000011")) ? "111111" : "000000");
        // The field holds whichever of 000000 and 111111 differs from the real code, so this
        // attempt is always wrong. It must show the error toast.
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.await(() -> ShadowToast.showedToast("验证码错误"));

        ((EditText) login.findViewById(R.id.et_password)).setText(sms.lastCode("13800000011"));
        login.findViewById(R.id.btn_login).performClick();
        // The real code must finish the screen. The app user and the IM user must both be the uid
        // created by TestSupport.login.
        TestSupport.await(login::isFinishing);
        assertTrue(loginBroadcastSent());
        assertEquals(uid, HeydoApplication.instance.getUserInfo().getUser().get_uid());
        assertEquals(uid, TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void sheetSignsInWithQqOrHandsOffToPhoneLogin() {
        // Starts the test server the sign-in needs; the returned server is not used.
        TestSupport.server();
        HeydoLoginFootActivity sheet = Robolectric.buildActivity(HeydoLoginFootActivity.class).setup().get();
        // login_phone must start HeydoLoginActivity1 and finish the sheet.
        sheet.findViewById(R.id.login_phone).performClick();
        assertEquals(HeydoLoginActivity1.class.getName(),
                shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sheet.isFinishing());

        sheet = Robolectric.buildActivity(HeydoLoginFootActivity.class).setup().get();
        sheet.findViewById(R.id.login_qq).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the sign-in answers, then the login goes out 1 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.await(sheet::isFinishing);
        assertTrue(loginBroadcastSent());
        // This path creates a fresh user, so only a non-null uid can be checked, and it must match
        // the IM login.
        assertNotNull(HeydoApplication.instance.getUserInfo().getUser().get_uid());
        assertEquals(HeydoApplication.instance.getUserInfo().getUser().get_uid(), TIMManager.getInstance().getLoginUser());
    }
}
