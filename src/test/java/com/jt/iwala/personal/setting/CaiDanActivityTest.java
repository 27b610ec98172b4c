/*
 * Checks that CaiDanActivity's info text holds one "label : value" line per item, each ending in a
 * newline: device manufacturer and device, app version, device GUID, channel and build number. It
 * also checks that the OK button closes the screen.
 */
package com.jt.iwala.personal.setting;

import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.core.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaiDanActivityTest {
    @Test
    public void showsDeviceAndBuildDetails() {
        CaiDanActivity caiDan = Robolectric.buildActivity(CaiDanActivity.class).setup().get();
        String info = ((TextView) caiDan.findViewById(R.id.txt_caidan_info)).getText().toString();
        // The whole info text is the assertion message, so a failure prints everything the screen
        // showed.
        assertTrue(info, info.contains("设备名称 : " + Build.MANUFACTURER + " " + Build.DEVICE + "\n"));
        assertTrue(info, info.contains("应用版本 : 1.0\n"));
        assertTrue(info, info.contains("设备标识 : " + DeviceUtils.getGuid() + "\n"));
        assertTrue(info, info.contains("渠道号 : official\n"));
        assertTrue(info, info.contains("build流水号 : local\n"));

        caiDan.findViewById(R.id.btn_ok).performClick();
        assertTrue(caiDan.isFinishing());
    }
}
