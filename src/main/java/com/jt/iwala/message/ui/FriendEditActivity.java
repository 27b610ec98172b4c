/*
 * Shows the friend passed in the "user" extra and offers a delete button. The delete goes through
 * FriendManager, and only its completion callback sets RESULT_OK and finishes, so the caller sees
 * RESULT_OK only after a delete that reported completion.
 */
package com.jt.iwala.message.ui;

import android.view.View;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.message.friend.FriendManager;

/**
 * A friend's settings, opened from the chat's title menu: deleting the friend answers RESULT_OK,
 * which closes the chat.
 */
public class FriendEditActivity extends BaseActivity {
    private UserEntity user;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_edit;
    }

    @Override
    protected String getTitleText() {
        return "好友设置";
    }

    @Override
    protected void initViews(View rootView) {
        // The extra must be present, as user is dereferenced on the next line.
        user = getIntent().getParcelableExtra("user");
        ((TextView) rootView.findViewById(R.id.friend_name)).setText(user.getNickname());
        rootView.findViewById(R.id.btn_delete_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity stays open while the delete runs; leaving it before then returns
                // the default RESULT_CANCELED.
                FriendManager.getInstance().deleteFriend(FriendEditActivity.this, user.get_uid(), new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
