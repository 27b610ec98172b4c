/*
 * Lists follow notices in info_list_item rows. Each row shows the follower's avatar, nickname and
 * level, when they followed, and a toggle whose text and selected state mirror is_followed.
 * Tapping the toggle asks FollowService for the opposite of the current state. The two-argument
 * callback then writes the result back into both the entity and the toggle. Tapping anywhere else
 * on the row opens IMActivity for a one-to-one chat with that user.
 */
package com.jt.iwala.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.follow.FollowService;
import com.jt.iwala.message.entity.InfoEntity;
import com.jt.iwala.message.ui.IMActivity;
import com.jt.iwala.util.LevelUtil;

import java.io.Serializable;
import java.util.List;

public class FollowListAdapter extends BaseListAdapter<InfoEntity> {

    public FollowListAdapter(Context context, List<InfoEntity> datas) {
        super(context, datas);
    }

    @Override
    protected int getItemLayoutId(int position) {
        return R.layout.info_list_item;
    }

    @Override
    protected void bindView(View rootView, int position) {
        final InfoEntity notice = getItem(position);

        SimpleDraweeView avatar = ViewHolder.get(rootView, R.id.img_head);

        if (notice.getUser().getLogo_big() != null)
            avatar.setImageURI(Uri.parse(notice.getUser().getLogo_big()));

        TextView nick = ViewHolder.get(rootView, R.id.tv_name);
        nick.setText(notice.getUser().getNickname());

        String level = notice.getUser().getLevel_desc();
        LevelUtil.bindLevel(ViewHolder.get(rootView, R.id.level_view), level);

        final TextView operationText = ViewHolder.get(rootView, R.id.item_unfollow_text);
        // The selected state lets the toggle's drawable and colours differ between followed and
        // not-followed.
        if (notice.is_followed()) {
            operationText.setText(R.string.has_attention);
            operationText.setSelected(true);
        } else {
            operationText.setText(R.string.friend);
            operationText.setSelected(false);
        }
        operationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request flips the stored state: an entry with is_followed true sends false,
                // and the reverse. The callback is the only place the state changes.
                FollowService.getInstance().follow(getContext(), !notice.is_followed(), notice.getUser().get_uid(),
                        new FollowService.FollowCallback() {
                            @Override
                            public void onFollowResult(boolean success) {
                            }

                            @Override
                            public void onFollowResult(boolean ret, String msg) {
                                // ret becomes the new followed state, and the toggle text and
                                // selection are set to match it.
                                notice.setIs_followed(ret);
                                operationText.setText(ret ? R.string.has_attention : R.string.friend);
                                operationText.setSelected(ret);
                            }
                        }, "");
            }
        });

        TextView infoDesc = ViewHolder.get(rootView, R.id.tv_info_desc);
        // followed_at is multiplied by 1000L to convert seconds to milliseconds before formatting.
        // The formatted date then fills the time_at_follow string.
        infoDesc.setText(getContext().getString(R.string.time_at_follow, DateFormatter.formatDate(getContext(), notice.getFollowed_at()*1000L)));

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), IMActivity.class);
                // The cast selects the Serializable putExtra overload. It throws
                // ClassCastException if the user object does not implement Serializable.
                i.putExtra("peer_info", (Serializable) notice.getUser());
                i.putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
                getContext().startActivity(i);
            }
        });
    }
}
