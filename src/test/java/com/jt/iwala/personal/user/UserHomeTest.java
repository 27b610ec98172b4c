package com.jt.iwala.personal.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.personal.widget.tag.TagView;
import com.jt.iwala.server.Store;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserHomeTest {

    private static <T extends Activity> T open(Class<T> screen, String uid) {
        Intent intent = new Intent(HeydoApplication.instance, screen);
        if (uid != null) {
            intent.putExtra("userphone", uid);
        }
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ownPageShowsEditAndTheEditedProfileComesBackOnTheNextOpen() {
        Store.User me = Users.login("本人");
        me.occupation = "设计师";
        UserHomeActivity home = open(UserHomeActivity.class, null);
        TestSupport.await(() -> "本人".equals(text(home, R.id.user_name)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bottom_container).getVisibility());
        assertEquals("2", text(home, R.id.personal_data_num));
        home.findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("本人", ((com.jt.iwala.data.model_new.UserEntity) edit.getParcelableExtra("user")).getNickname());

        me.nickname = "改过的名字";
        me.tags.add("音乐");
        UserHomeActivity again = open(UserHomeActivity.class, me.uid);
        TestSupport.await(() -> "改过的名字".equals(text(again, R.id.user_name)));
    }
}
