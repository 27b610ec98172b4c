/*
 * Drives the feedback screen against the in-process test server. The submit button in the title
 * bar refuses blank text with a toast and sends nothing. Non-blank text is sent to the server with
 * the device GUID, and the screen closes with a success toast. received is the server's feedback
 * list, and the tests rely on it growing as feedback arrives.
 */
package com.jt.iwala.personal.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.server.SettingHandlers;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private List<SettingHandlers.Feedback> received;
    private FeedbackActivity feedback;
    private EditText edit;

    @Before
    public void openFeedback() {
        received = TestSupport.server().area(SettingHandlers.class).feedback();
        feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        edit = (EditText) feedback.findViewById(R.id.edit_feedback);
    }

    @Test
    public void emptyTextIsRefusedWithItsMessage() {
        // Counted first, so the final check looks only for entries added by this test.
        int before = received.size();
        feedback.findViewById(R.id.right_text).performClick();
        // With no text at all, no toast appears even after the main looper has run its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // Three spaces count as empty, so the refusal message appears and the screen stays open.
        edit.setText("   ");
        feedback.findViewById(R.id.right_text).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertEquals(before, received.size());
    }

    @Test
    public void sentTextArrivesAtTheServer() {
        edit.setText("声音有点小");
        feedback.findViewById(R.id.right_text).performClick();
        // Finishing is the sign that the server accepted the text, so the toast and the stored
        // entry are checked only after it.
        TestSupport.await(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        SettingHandlers.Feedback last = received.get(received.size() - 1);
        assertEquals("声音有点小", last.content);
        assertEquals(DeviceUtils.getGuid(), last.deviceId);
    }
}
