/*
 * Binds user rows and handles the follow button inline. Each bind sets the button's visibility and
 * state from the user's is_followed value and attaches a fresh click listener for that row's user.
 * The listener asks FollowService to flip the current state, and the result callback writes the
 * new state back into the UserEntity and the button, so a later rebind shows the same state.
 */
package com.jt.iwala.find.picture.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.f1llib.view.rfview.adapter.BaseRecyclerAdapter;
import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.follow.FollowService;
import com.jt.iwala.util.LevelUtil;

import java.util.List;

/**
 * Rows of a user list (follows or fans): avatar, nickname and level; with showFollow, a follow / unfollow button
 * (FollowService) for every user but oneself.
 */
public class UserListAdapter extends BaseRecyclerAdapter<UserEntity, BaseViewHolder> {
    private final Activity activity;
    private final boolean showFollow;

    public UserListAdapter(Activity activity, List<UserEntity> list, boolean showFollow) {
        super(list);
        this.activity = activity;
        this.showFollow = showFollow;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(activity).inflate(R.layout.user_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        final UserEntity user = getItem(position);
        SimpleDraweeView head = (SimpleDraweeView) holder.getView(R.id.img_head);
        // The head is left untouched when logo_big is null or empty.
        if (!TextUtils.isEmpty(user.getLogo_big())) {
            head.setImageURI(Uri.parse(user.getLogo_big()));
        }
        ((TextView) holder.getView(R.id.tv_name)).setText(user.getNickname());
        LevelUtil.bindLevel(holder.getView(R.id.level_view), user.getLevel_desc());
        final TextView follow = (TextView) holder.getView(R.id.item_follow_text);
        // Compares against the logged-in uid, so every user row needs a non-null uid; the user's
        // own row never shows the button, even with showFollow.
        boolean self = user.get_uid().equals(HeydoApplication.instance.getUserInfo().getUser().get_uid());
        follow.setVisibility(showFollow && !self ? View.VISIBLE : View.GONE);
        showFollowState(follow, user.isFollowed());
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request direction is read from the entity at tap time, so after a successful
                // follow the next tap asks to unfollow.
                FollowService.getInstance().follow(activity, !user.isFollowed(), user.get_uid(),
                        new FollowService.FollowCallback() {
                            // This overload leaves the row unchanged; only the two-argument result
                            // below updates it.
                            @Override
                            public void onFollowResult(boolean success) {
                            }

                            @Override
                            public void onFollowResult(boolean followed, String followId) {
                                // Stores "1" or "0" so that isFollowed() returns the new state on
                                // later binds and taps.
                                user.setIsFollowed(followed ? "1" : "0");
                                showFollowState(follow, followed);
                            }
                        }, null);
            }
        });
    }

    private static void showFollowState(TextView view, boolean followed) {
        // Text and selected state always change together, with selected true meaning followed.
        view.setText(followed ? R.string.has_attention : R.string.friend);
        view.setSelected(followed);
    }
}
