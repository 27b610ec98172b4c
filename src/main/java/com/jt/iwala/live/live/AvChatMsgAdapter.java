/*
 * Renders each live-room chat entry as one coloured line of text whose layout is chosen by the
 * entry's msg_category. bindView builds a SpannableStringBuilder per row, tints the sender's name
 * with one shared name span, sets the base text colour of the whole TextView, and either binds the
 * level badge through LevelUtil or hides it. Categories not listed fall into the default case,
 * which changes nothing, so a recycled row keeps its previous text, colour and badge.
 */
package com.jt.iwala.live.live;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.jt.iwala.R;
import com.jt.iwala.live.entity.AvChatEntity;
import com.jt.iwala.util.LevelUtil;

import java.util.List;

/**
 * 聊天消息适配器
 */
public class AvChatMsgAdapter extends BaseListAdapter<AvChatEntity> {
    /**
     * Colours are packed ARGB ints. nameColor feeds the shared name span and the enter-high prefix
     * span, and giftColor is the first colour set on gift rows.
     */
    private int nameColor = -1401048;
    private int giftColor = -43400;
    /**
     * Created once in the constructor and attached to every row's builder, so every tinted name
     * uses nameColor.
     */
    private ForegroundColorSpan nameSpan;

    public AvChatMsgAdapter(Context context, List<AvChatEntity> list) {
        super(context, list);
        nameSpan = new ForegroundColorSpan(nameColor);
    }

    @Override
    protected int getItemLayoutId(int position) {
        return R.layout.av_chat_msg_list_item;
    }

    @Override
    protected void bindView(View view, int position) {
        AvChatEntity entity = getItem(position);
        TextView msgContent = ViewHolder.get(view,R.id.msg_content);
        View levelView = ViewHolder.get(view,R.id.level_view);
        switch (entity.msg_category){
            case MSG_TEXT:
                //普通消息
                msgContent.setTextColor(-1);
                // Nine leading spaces come before the name, so the name starts at index 9.
                // Example: user_name "Tom" and msg_content "hi" give a 15-character string, and
                // the span runs from 9 to 13 (exclusive), covering "Tom" plus the full-width
                // colon.
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder("         " + entity.user_name + "："+entity.msg_content);
                spanBuilder.setSpan(nameSpan, 9, 9 + entity.user_name.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanBuilder);
                levelView.setVisibility(View.VISIBLE);
                LevelUtil.bindLevel(levelView,entity.level_desc);
                break;
            case MSG_PRAISE:
                //赞
                msgContent.setTextColor(-6656);
                // Praise rows separate the name from the content with two spaces and tint only the
                // name, so the span ends at 9 plus the name length.
                SpannableStringBuilder spanPraise = new SpannableStringBuilder("         " + entity.user_name + "  " + entity.msg_content);
                spanPraise.setSpan(nameSpan, 9, 9 + entity.user_name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanPraise);
                levelView.setVisibility(View.VISIBLE);
                LevelUtil.bindLevel(levelView,entity.level_desc);
                break;
            case MSG_GIFT:
                //送礼物
                msgContent.setTextColor(giftColor);
                SpannableStringBuilder spanGift = new SpannableStringBuilder("         " + entity.user_name + "：" + entity.msg_content);
                spanGift.setSpan(nameSpan, 9, 9 + entity.user_name.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanGift);
                levelView.setVisibility(View.VISIBLE);
                LevelUtil.bindLevel(levelView,entity.level_desc);
                // This second call replaces giftColor, so gift rows display in -30756 while the
                // name keeps nameColor.
                msgContent.setTextColor(-30756);
                break;
            case MSG_SYSTEM:
                //系统消息
                msgContent.setTextColor(-6656);
                // System rows have no padding and no badge, so the span starts at 0 and includes
                // the colon after the name.
                SpannableStringBuilder spanSystem = new SpannableStringBuilder(entity.user_name + "："+entity.msg_content);
                spanSystem.setSpan(nameSpan,0,entity.user_name.length() + 1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanSystem);
                levelView.setVisibility(View.GONE);
                break;
            case MSG_ENTER_HIGH:
                //进房间（高等级）
                msgContent.setTextColor(-6656);
                StringBuilder msgBuilder = new StringBuilder();
                // The message is assembled from three string resources placed around the user
                // name.
                msgBuilder.append(getContext().getString(R.string.text_live_msg)).append("：").append(getContext().getString(R.string.text_golden_shine))
                        .append(entity.user_name).append("  ").append(getContext().getString(R.string.text_enter_live_room));
                SpannableStringBuilder spanEnterHigh = new SpannableStringBuilder(msgBuilder);
                // These offsets are fixed. 0 to 5 tints the first five characters, and 12 is taken
                // as the name's start, which holds only when the text before the name is exactly
                // 12 characters long.
                spanEnterHigh.setSpan(new ForegroundColorSpan(nameColor), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spanEnterHigh.setSpan(nameSpan,12,12 + entity.user_name.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanEnterHigh);
                levelView.setVisibility(View.GONE);
                break;
            case MSG_ENTER_LOW:
                //进房间（低等级）
                msgContent.setTextColor(-6656);
                SpannableStringBuilder spanEnter = new SpannableStringBuilder("         " + entity.user_name + "  "+getContext().getString(R.string.text_enter_live_room));
                spanEnter.setSpan(nameSpan, 9, 9 + entity.user_name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanEnter);
                levelView.setVisibility(View.VISIBLE);
                LevelUtil.bindLevel(levelView,entity.level_desc);
                break;
            case MSG_FOLLOW:
                //关注
                msgContent.setTextColor(-6656);
                SpannableStringBuilder spanFollow = new SpannableStringBuilder("         " + entity.user_name + " " + entity.msg_content);
                // Unlike the other padded rows, this span starts at 0 and covers the nine spaces,
                // the name and the separator space. For example, name "Ann" gives a span from 0 to
                // 13.
                spanFollow.setSpan(nameSpan, 0, "         ".length() + entity.user_name.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanFollow);
                levelView.setVisibility(View.VISIBLE);
                LevelUtil.bindLevel(levelView,entity.level_desc);
                break;
            case MSG_FOLLOW_MENTION:
                //关注提醒
                msgContent.setTextColor(-15605700);
                // The span covers the name and the space after it, and this row hides the badge.
                SpannableStringBuilder followMention = new SpannableStringBuilder(entity.user_name + " " + entity.msg_content);
                followMention.setSpan(nameSpan, 0, entity.user_name.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(followMention);
                levelView.setVisibility(View.GONE);
                break;
            case MSG_SUPER:
                msgContent.setTextColor(-43400);
                SpannableStringBuilder spanSuper = new SpannableStringBuilder("         " + entity.user_name + " " + entity.msg_content);
                spanSuper.setSpan(nameSpan, 9, 9 + entity.user_name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                msgContent.setText(spanSuper);
                levelView.setVisibility(View.VISIBLE);
                // The badge is bound with the fixed value "super" instead of the entry's
                // level_desc.
                LevelUtil.bindLevel(levelView, "super");
                break;
            default:
                break;
        }
    }

}
