/*
 * Checks what the launcher does when started with a push bundle while the server publishes a newer
 * build. It must finish and start FcMainActivity, which carries that build's version info as
 * upgrade_info and the push unchanged in its push bundle.
 */
package com.jt.iwala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.jt.iwala.data.model_new.AppInitialEntity;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.server.MeHandlers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstActicityTest {

    @Test
    public void launcherHandsTheNewestBuildAndThePushToTheMainScreen() {
        MeHandlers me = TestSupport.server().area(MeHandlers.class);
        // Version code 7 with upgrade type "1", the values checked below.
        me.publishVersion(7, "1.7", "1", "新功能");
        PushEntity push = new PushEntity();
        push.type = 5;
        push.user_id = "10001";
        Bundle extras = new Bundle();
        extras.putParcelable("push", push);
        // The push is nested: a Bundle under extra "push" holds the PushEntity under the key
        // "push" again, which is how the assertion reads it back.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("push", extras);
        try {
            FirstActicity first = Robolectric.buildActivity(FirstActicity.class, launch).setup().get();
            // The launcher finishes once it has started the next screen, which
            // getNextStartedActivity then returns.
            TestSupport.await(first::isFinishing);
            Intent main = shadowOf(first).getNextStartedActivity();
            assertEquals("com.jt.iwala.main.FcMainActivity", main.getComponent().getClassName());
            AppInitialEntity.VersionInfo info = (AppInitialEntity.VersionInfo) main.getSerializableExtra("upgrade_info");
            assertEquals(7, info.getVersion_code());
            assertEquals("1", info.getUpgrade_type());
            assertEquals("10001", ((PushEntity) main.getBundleExtra("push").getParcelable("push")).user_id);
        } finally {
            // The server lives for the whole JVM, so the published version is set back to 1 even
            // when an assertion fails.
            me.publishVersion(1, "1.0", "0", "");
        }
    }
}
