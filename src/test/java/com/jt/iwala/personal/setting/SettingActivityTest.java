/*
 * Exercises the settings screen through open, which starts SettingActivity with an optional
 * "phone" extra. The tests cover the do-not-disturb toggle surviving into a new instance and the
 * version check against versions published on the test server. They also cover change-password
 * routing into SMS identity, and logout, which clears account preferences, broadcasts a logout
 * action and ends both the IM login and the server user for this device.
 */
package com.jt.iwala.personal.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.personal.login.SMSIdentityActivity;
import com.jt.iwala.personal.me.LoggedIn;
import com.jt.iwala.server.MeHandlers;
import com.tencent.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * A null phone still puts the extra, and the first test shows that this hides the
     * change-password row.
     */
    private static SettingActivity open(String phone) {
        Intent intent = new Intent(HeydoApplication.instance, SettingActivity.class).putExtra("phone", phone);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void doNotDisturbIsKeptAcrossRestarts() {
        SettingActivity setting = open(null);
        assertEquals(View.GONE, setting.findViewById(R.id.change_password).getVisibility());
        setting.findViewById(R.id.setting_disturb_btn).performClick();
        // The second open builds a fresh instance, so its selected state can only come from
        // storage written by the first one.
        setting.finish();
        assertTrue(open(null).findViewById(R.id.setting_disturb_btn).isSelected());
    }

    @Test
    public void versionCheckPromptsOnlyForANewerBuild() {
        MeHandlers me = TestSupport.server().area(MeHandlers.class);
        SettingActivity setting = open(null);
        // With version code 1 published the check reports up to date, and after code 2 is
        // published the same tap shows an update dialog instead.
        me.publishVersion(1, "1.0", "1", "");
        setting.findViewById(R.id.check_version_layout).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        me.publishVersion(2, "1.1", "1", "修复问题");
        setting.findViewById(R.id.check_version_layout).performClick();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Publishes a code 1 entry again, so the newer build does not stay on the server that
        // other tests share.
        me.publishVersion(1, "1.0", "0", "");
    }

    @Test
    public void changePasswordGoesThroughSmsIdentity() {
        SettingActivity setting = open("13900001111");
        setting.findViewById(R.id.change_password).performClick();
        Intent started = shadowOf(setting).getNextStartedActivity();
        assertEquals(SMSIdentityActivity.class.getName(), started.getComponent().getClassName());
        // The started intent must carry sms_code 3 and the same phone that opened the settings
        // screen.
        assertEquals(3, started.getIntExtra("sms_code", 0));
        assertEquals("13900001111", started.getStringExtra("phone"));
    }

    @Test
    public void logoutClearsTheLoginLeavesImAndTellsTheApp() {
        // Waits for the IM login to complete, so that logout has a session to end.
        LoggedIn.user(0, 0);
        TestSupport.await(() -> TIMManager.getInstance().getLoginUser() != null);
        SettingActivity setting = open(null);
        setting.findViewById(R.id.user_log_out).performClick();
        assertTrue(setting.isFinishing());
        assertEquals("com.jt.iwala.LOGOUT", shadowOf(HeydoApplication.instance).getBroadcastIntents().get(0).getAction());
        // Logout empties the heydo_account preferences entirely, not just some keys.
        assertTrue(HeydoApplication.instance.getSharedPreferences("heydo_account", 0).getAll().isEmpty());
        // IM logout and removal of this device's user on the server finish after the screen has
        // closed, so both are awaited.
        TestSupport.await(() -> TIMManager.getInstance().getLoginUser() == null
                && TestSupport.server().store.userByGuid(DeviceUtils.getGuid()) == null);
    }
}
