/*
 * Checks under Robolectric the upgrade prompt that UpdateManager.showUpgrade builds on a bare
 * activity from a VersionInfo. The optional case passes true with upgrade_type "1": it shows a
 * visible negative button, and its positive button starts an ACTION_VIEW intent for download_url
 * and then closes the dialog. The forced case passes false with type "2": it hides the negative
 * button, stays showing after the positive click, and is not cancelable. Both tests share the
 * version helper.
 */
package com.jt.iwala.core.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.jt.iwala.data.model_new.AppInitialEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Fixes every field except upgrade_type, so the two tests differ only in that value and the
     * boolean; download_url is checked again as the started intent's data string.
     */
    private AppInitialEntity.VersionInfo version(String upgradeType) {
        AppInitialEntity.VersionInfo info = new AppInitialEntity.VersionInfo();
        info.version_code = 99;
        info.version_name = "9.9";
        info.upgrade_type = upgradeType;
        info.download_url = "http://127.0.0.1:8089/app.apk";
        return info;
    }

    @Test
    public void anOptionalUpgradeCanBePutOffAndUpdateOpensTheDownload() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = UpdateManager.showUpgrade(activity, true, version("1"));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1:8089/app.apk", started.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aForcedUpgradeHasNoLaterAndStaysOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = UpdateManager.showUpgrade(activity, false, version("2"));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the optional case, the positive click leaves the dialog up, and because it is not
        // cancelable the back key cannot dismiss it either.
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
