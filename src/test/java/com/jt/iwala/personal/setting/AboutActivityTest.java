/*
 * Checks the about screen: it shows version 1.0, and CaiDanActivity opens only after six taps on
 * the version view in one quick run, while a pause of 1.1 seconds between taps makes the count
 * start again.
 */
package com.jt.iwala.personal.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.jt.iwala.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheVersionAndSixQuickTapsOpenCaiDan() throws InterruptedException {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        View version = about.findViewById(R.id.app_version_name);
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        // a slow tap (the screen reads the wall clock) starts the count again
        Thread.sleep(1100);
        // After the pause these five taps count from one again, so ten taps in total still start
        // nothing.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        // This sixth tap of the quick run reaches the count and starts the next screen.
        version.performClick();
        assertEquals(CaiDanActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
