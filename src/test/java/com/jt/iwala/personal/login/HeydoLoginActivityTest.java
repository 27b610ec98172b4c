/*
 * Tests HeydoLoginActivity, the password login screen. A wrong password must be refused with a
 * toast. A right one must log into the app and IM, send the login broadcast and upload a saved
 * push client id. IM login failures are retried and then the screen gives up and closes.
 * login_weixin must create and log in a new server user. The login must survive a simulated
 * restart until clearLoginState. loginBroadcastSent is shared with HeydoLoginActivity1Test in the
 * same package.
 */
package com.jt.iwala.personal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.f1llib.utils.PasswordEncrypter;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.server.LoginHandlers;
import com.jt.iwala.server.Store;
import com.tencent.TIMManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeydoLoginActivityTest {

    @After
    public void noAnswerLeftForTheNextTest() {
        TestSupport.awaitRequests();
    }

    /**
     * Scans every broadcast the application has sent for the LOGIN action. Robolectric gives each
     * test a new application, so broadcasts from earlier tests do not count.
     */
    static boolean loginBroadcastSent() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.jt.iwala.LOGIN".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Types phone and password into the password login screen and taps login. */
    static void submit(HeydoLoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_input_id)).setText(phone);
        ((EditText) login.findViewById(R.id.et_input_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void wrongPasswordIsRefusedRightOneLogsInToAppAndIm() {
        // The store keeps the PasswordEncrypter form, so typing the plain "secret123" only matches
        // if the screen encrypts it the same way.
        Store.User user = TestSupport.server().store.addUser("13800000001", PasswordEncrypter.encrypt("secret123"));
        // A client id saved under need_upload before login must be uploaded for this device once
        // login completes; this is checked after awaitRequests at the end.
        RuntimeEnvironment.getApplication().getSharedPreferences("need_upload", 0).edit()
                .putString("client_id", "push-client-1").commit(); // as the push service leaves it
        HeydoLoginActivity login = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();

        submit(login, "13800000001", "wrong-one");
        TestSupport.await(() -> ShadowToast.showedToast("密码错误"));
        // A refused login keeps the screen open for another try.
        assertFalse(login.isFinishing());

        submit(login, "13800000001", "secret123");
        TestSupport.await(login::isFinishing);
        assertTrue(loginBroadcastSent());
        assertEquals(user.uid, HeydoApplication.instance.getUserInfo().getUser().get_uid());
        assertEquals(user.uid, TIMManager.getInstance().getLoginUser());
        // A successful phone login must also record the phone in UserPhoneManager.
        assertTrue(UserPhoneManager.getInstance().hasPhone());
        TestSupport.awaitRequests();
        assertEquals("push-client-1", TestSupport.server().area(LoginHandlers.class).clientId(DeviceUtils.getGuid()));
    }

    @Test
    public void failedImLoginIsRetriedTwiceThenTheScreenCloses() {
        // TestSupport.login creates the account. Expiring the IM user sig afterwards makes the IM
        // logins in this test fail.
        TestSupport.login("13800000002");
        TIMManager.getInstance().expireUserSig();
        // Drops earlier log lines so only this login's "imdebug" lines are counted.
        ShadowLog.clear();
        HeydoLoginActivity login = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();

        submit(login, "13800000002", "password");
        TestSupport.await(login::isFinishing);
        List<ShadowLog.LogItem> failures = ShadowLog.getLogsForTag("imdebug");
        assertEquals(6, failures.size()); // 3 attempts, two lines each
        // After the last attempt the screen closes without sending the login broadcast.
        assertFalse(loginBroadcastSent());
    }

    @Test
    public void weixinSignInLogsIn() {
        TestSupport.server();
        HeydoLoginActivity login = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();
        login.findViewById(R.id.login_weixin).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the sign-in answers, then the login goes out 1 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.await(login::isFinishing);
        assertTrue(loginBroadcastSent());
        String uid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
        assertEquals(uid, TIMManager.getInstance().getLoginUser());
        // The created server user's nickname must be the fixed prefix followed by its uid.
        assertEquals("用户" + uid, TestSupport.server().store.user(uid).nickname);
    }

    @Test
    public void loginStateSurvivesARestartUntilLogout() throws Exception {
        String uid = TestSupport.login("13800000003").getUser().get_uid();
        // Nulling the static instance through reflection makes UserPhoneManager rebuild from
        // storage, and onCreate rebuilds the app state. Both checks therefore read only persisted
        // data.
        Field manager = UserPhoneManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null); // a new process: nothing in memory
        HeydoApplication.instance.onCreate();
        assertTrue(UserPhoneManager.getInstance().hasPhone());
        assertEquals(uid, HeydoApplication.instance.getUserInfo().getUser().get_uid());

        // clearLoginState must also remove the saved phone.
        HeydoApplication.instance.clearLoginState();
        assertFalse(UserPhoneManager.getInstance().hasPhone());
    }
}
