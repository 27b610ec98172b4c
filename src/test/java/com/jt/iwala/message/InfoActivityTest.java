/*
 * Checks the new-fans screen, which must list a user who follows the logged-in user and offer a
 * follow-back button. Following back must update both the button label and the server store.
 * Tapping the row must open IMActivity with that fan as peer_info.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.message.ui.IMActivity;
import com.jt.iwala.message.ui.InfoActivity;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void listsNewFansFollowsBackAndOpensTheChat() {
        Store store = TestSupport.server().store;
        Store.User me = Chats.login("我");
        Store.User fan = Chats.add("粉丝A");
        // Followed directly in the store, so the screen finds exactly one fan on its first load.
        store.follow(fan.uid, me.uid);

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().visible().get();
        assertEquals("新粉丝", ((TextView) activity.findViewById(R.id.base_title_text)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.fans_list);
        // The adapter may be attached only after the fans request answers, so null is checked
        // before the count.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("粉丝A", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_info_desc)).getText().toString().endsWith("关注了你"));
        TextView follow = (TextView) row.findViewById(R.id.item_unfollow_text);
        assertEquals("加关注", follow.getText().toString());
        // The label changes only after the test server answers the follow request, and the store
        // must then record the user following the fan.
        follow.performClick();
        TestSupport.await(() -> "已关注".equals(follow.getText().toString()));
        assertTrue(store.follows(me.uid, fan.uid));

        row.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fan.uid, ((UserEntity) chat.getSerializableExtra("peer_info")).get_uid());
    }
}
