/*
 * Binds each UserEntity to a contribution rank row; the place shown comes from the position alone,
 * so rank order is the list's order. The big logo is set only when its URL is non-empty, and
 * LevelUtil fills the level view from the level description.
 */
package com.jt.iwala.personal.user;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.util.LevelUtil;

import java.util.ArrayList;

/**
 * Rows of the contribution rank: place, avatar, nickname and level of each giver, the biggest first.
 */
public class RankAdapter extends BaseListAdapter<UserEntity> {

    public RankAdapter(Context context, ArrayList<UserEntity> list) {
        super(context, list);
    }

    @Override
    protected int getItemLayoutId(int position) {
        return R.layout.contribution_rank_item;
    }

    @Override
    protected void bindView(View view, int position) {
        UserEntity user = getItem(position);
        // Position 0 shows place 1.
        ViewHolder.<TextView>get(view, R.id.rank_num).setText(String.valueOf(position + 1));
        SimpleDraweeView logo = ViewHolder.get(view, R.id.item_user_logo);
        if (!TextUtils.isEmpty(user.getLogo_big())) {
            logo.setImageURI(Uri.parse(user.getLogo_big()));
        }
        ViewHolder.<TextView>get(view, R.id.item_user_name).setText(user.getNickname());
        LevelUtil.bindLevel(ViewHolder.get(view, R.id.level_view), user.getLevel_desc());
    }
}
