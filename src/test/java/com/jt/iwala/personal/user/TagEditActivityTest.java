/*
 * Checks the tag editor, started with the user's current tags. It shows ten choices in a TagView,
 * where tapping a chosen tag deselects it and tapping others selects them. Saving stores the
 * chosen list on the server and returns it as the "tags" extra with RESULT_OK. clickTag finds a
 * tag by its text among the TagView's children.
 */
package com.jt.iwala.personal.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.personal.widget.tag.TagView;
import com.jt.iwala.server.Store;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagEditActivityTest {

    @Test
    public void chosenTagsAreSavedOnTheServerAndReturned() {
        Store.User me = Users.login("爱好者");
        me.tags.add("音乐");
        Intent intent = new Intent(HeydoApplication.instance, TagEditActivity.class)
                .putStringArrayListExtra("tags", new ArrayList<>(me.tags));
        TagEditActivity edit = Robolectric.buildActivity(TagEditActivity.class, intent).setup().get();
        TagView tags = (TagView) edit.findViewById(R.id.tag_view);
        // The ten choices load after start, so the wait keeps the taps from landing on a
        // half-filled view.
        TestSupport.await(() -> tags.getChildCount() == 10);
        // 音乐 starts chosen, so this tap removes it, and the other two are added in tap order.
        clickTag(tags, "音乐");
        clickTag(tags, "旅行");
        clickTag(tags, "美食");
        edit.findViewById(R.id.right_text).performClick();
        TestSupport.await(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(Arrays.asList("旅行", "美食"), me.tags);
        assertEquals(Arrays.asList("旅行", "美食"),
                shadowOf(edit).getResultIntent().getStringArrayListExtra("tags"));
    }

    /**
     * A linear scan over the children that treats each one as a TextView. It throws AssertionError
     * naming the text when no tag matches.
     */
    private static void clickTag(TagView tags, String text) {
        for (int i = 0; i < tags.getChildCount(); i++) {
            TextView tag = (TextView) tags.getChildAt(i);
            if (tag.getText().toString().equals(text)) {
                tag.performClick();
                return;
            }
        }
        throw new AssertionError("no tag " + text);
    }
}
