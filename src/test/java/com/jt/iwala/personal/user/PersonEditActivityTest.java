/*
 * Walks the profile edit screen, which is started with a "user" parcel parsed from the server's
 * JSON for the logged-in user and an empty tag list. The nickname row hands off to the attribute
 * editor, whose result is passed back by hand. The birthday row uses a date picker. Both changes
 * must reach the server's user record and the rows' displayed text.
 */
package com.jt.iwala.personal.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.personal.me.PersonalEditAttributeActivity;
import com.jt.iwala.server.Store;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonEditActivityTest {

    /**
     * Each profile row is a layout whose value text has id edit_desc, so the row is looked up
     * first and the text inside it.
     */
    private static String row(Activity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.edit_desc)).getText().toString();
    }

    @Test
    public void nicknameAndBirthdayAreSavedOnTheServerAndAnEmptyNicknameIsRefused() {
        Store store = TestSupport.server().store;
        Store.User me = Users.login("旧名字");
        me.birth_date = "1995-6-1";
        // The parcel comes from ResponseParser over store.userJson(me, me), so the screen starts
        // from the data the server would send.
        Intent start = new Intent(HeydoApplication.instance, PersonEditActivity.class)
                .putExtra("user", (Parcelable) ResponseParser.parseUserEntity(store.userJson(me, me).toString()))
                .putStringArrayListExtra("tags", new ArrayList<String>());
        PersonEditActivity edit = Robolectric.buildActivity(PersonEditActivity.class, start).setup().get();
        assertEquals("旧名字", row(edit, R.id.edit_nickname_item));

        edit.findViewById(R.id.edit_nickname_item).performClick();
        Intent attribute = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The nickname row passes attribute_value 16, and the editor is then built from that same
        // intent.
        assertEquals(16, attribute.getIntExtra("attribute_value", 0));
        PersonalEditAttributeActivity editName = Robolectric.buildActivity(PersonalEditAttributeActivity.class, attribute)
                .setup().get();
        EditText name = (EditText) editName.findViewById(R.id.personal_edit_attribute_nickname);
        // A whitespace-only nickname counts as empty: the toast is shown at once and the editor
        // stays open.
        name.setText("  ");
        editName.findViewById(R.id.right_text).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(editName.isFinishing());

        name.setText("新名字");
        editName.findViewById(R.id.right_text).performClick();
        // The editor finishes only after the server has saved the name.
        TestSupport.await(editName::isFinishing);
        assertEquals("新名字", me.nickname);
        // Activities built separately do not pass results to each other, so the editor's result
        // intent is delivered by hand. The row updates even with RESULT_CANCELED.
        shadowOf(edit).receiveResult(attribute, Activity.RESULT_CANCELED, shadowOf(editName).getResultIntent());
        assertEquals("新名字", row(edit, R.id.edit_nickname_item));

        edit.findViewById(R.id.edit_birthday_item).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2001, 2, 5) is 5 March, and the row shows 2001-3-5
        // without padding.
        picker.updateDate(2001, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the picker callback before the row is read, and the
        // server update is awaited separately.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2001-3-5", row(edit, R.id.edit_birthday_item));
        TestSupport.await(() -> "2001-3-5".equals(me.birth_date));
        // Saving the birthday must not overwrite the nickname saved earlier.
        assertEquals("新名字", me.nickname);
    }
}
