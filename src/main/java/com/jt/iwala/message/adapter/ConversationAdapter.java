/*
 * Fills pm_list_item rows for the conversation list. Each ConversationItem pairs a user profile,
 * which supplies the avatar, nickname and level, with an IM conversation, which supplies the
 * summary, last time and unread count. Views are looked up per row through the library's
 * ViewHolder.get. FriendManager decides whether the stranger mark shows.
 */
package com.jt.iwala.message.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.message.entity.ConversationItem;
import com.jt.iwala.message.friend.FriendManager;
import com.jt.iwala.util.LevelUtil;

import io.bugtags.ui.view.rounded.CircleImageView;

import java.util.List;

public class ConversationAdapter extends BaseListAdapter<ConversationItem> {

    public class ConversationViewHolder{
        public CircleImageView avatarView;
        public TextView nameView;
        public TextView infoView;
        public TextView timeView;
        public TextView unreadView;

    }

    private PMAdapter.OnItemLongClickListener itemLongClickListener;
    private ConversationViewHolder holder;
    private View rootView;

    /**
     * The long-click listener is stored but not used by the binding code here.
     */
    public ConversationAdapter(Context context, List<ConversationItem> datas, PMAdapter.OnItemLongClickListener itemLongClickListener) {
        super(context, datas);
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    protected int getItemLayoutId(int position) {
        return R.layout.pm_list_item;
    }

    @Override
    protected void bindView(View rootView, final int position) {

        final ConversationItem conversation = getItem(position);

        SimpleDraweeView avatar = ViewHolder.get(rootView, R.id.img_head);

        if(conversation.user.getLogo_big() != null){
            avatar.setImageURI(Uri.parse(conversation.user.getLogo_big()));
        }

        TextView nick = ViewHolder.get(rootView, R.id.tv_name);
        nick.setText(conversation.user.getNickname());

        String level = conversation.user.getLevel_desc();
        View levelView = ViewHolder.get(rootView, R.id.level_view);
        LevelUtil.bindLevel(levelView, level);

        TextView info = ViewHolder.get(rootView, R.id.tv_info_desc);
        info.setText(conversation.conversation.getSummary());
        Log.d("aaa", conversation.conversation.getSummary());

        TextView time = ViewHolder.get(rootView, R.id.tv_time);
        // getLastTime is multiplied by 1000L to get milliseconds; for example, 1500000000 becomes
        // 1500000000000. The long literal keeps the product in long arithmetic.
        time.setText(DateFormatter.formatTime(getContext(),conversation.conversation.getLastTime()*1000L));

        //判断是否陌生人
        View strange = ViewHolder.get(rootView, R.id.icon_strange);
        // The stranger mark is hidden when FriendManager knows the uid as a friend and shown
        // otherwise.
        if (FriendManager.getInstance().isFriend(conversation.user.get_uid())) {
            strange.setVisibility(View.GONE);
        }else {
            strange.setVisibility(View.VISIBLE);
        }

    	TextView numUnread = ViewHolder.get(rootView, R.id.num_unread);

        // A positive count is shown as a number. Otherwise the badge turns INVISIBLE rather than
        // GONE, so it keeps its space and the row layout does not shift.
        if(conversation.conversation.getUnreadNum() > 0){
            numUnread.setText(String.valueOf(conversation.conversation.getUnreadNum()));
            numUnread.setVisibility(View.VISIBLE);
        }else
            numUnread.setVisibility(View.INVISIBLE);
    }
}
