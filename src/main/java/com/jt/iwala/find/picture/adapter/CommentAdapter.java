/*
 * Binds comment rows. onCreateViewHolder makes only the author head clickable and routes its taps
 * through the holder to listener. onBindViewHolder fills each row from the comment's user and from
 * the picture given at construction, whose user_id decides the owner mark.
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
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.picture.entity.PicDetailEntity;
import com.jt.iwala.picture.entity.PicListEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Comments of one picture, newest first: author head (a tap goes to the listener), name, a mark when the author
 * owns the picture, the text and the time.
 */
public class CommentAdapter extends BaseRecyclerAdapter<PicDetailEntity.CommentEntity, BaseViewHolder> {
    private final Activity activity;
    /**
     * Only its user_id is read, to mark comments written by the picture's owner.
     */
    private final PicListEntity.PicEntity picture;
    private final OnItemClickListener listener;

    public CommentAdapter(Activity activity, List<PicDetailEntity.CommentEntity> comments, PicListEntity.PicEntity picture,
                          OnItemClickListener listener) {
        super(comments);
        this.activity = activity;
        this.picture = picture;
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = new BaseViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_pic_comment, parent, false));
        holder.setOnItemClickListener(listener);
        holder.getView(R.id.pic_comment_user_head).setOnClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Every field below is read through comment.user, so each comment needs a non-null user.
        // created_at counts seconds and is multiplied by 1000 for Date (90 becomes 90000 ms), then
        // formatted as month-day hour:minute in the default time zone.
        PicDetailEntity.CommentEntity comment = getItem(position);
        // Falls back to poster when logo_big is null or empty; if both are missing, the head gets
        // a null URI.
        String head = TextUtils.isEmpty(comment.user.getLogo_big()) ? comment.user.getPoster() : comment.user.getLogo_big();
        ((SimpleDraweeView) holder.getView(R.id.pic_comment_user_head)).setImageURI(head == null ? null : Uri.parse(head));
        ((TextView) holder.getView(R.id.pic_comment_user_name)).setText(comment.user.getNickname());
        // A null author uid hides the mark rather than throwing, and a comment by anyone other
        // than the owner also hides it.
        holder.getView(R.id.pic_comment_owner).setVisibility(
                comment.user.get_uid() != null && comment.user.get_uid().equals(picture.user_id) ? View.VISIBLE : View.GONE);
        ((TextView) holder.getView(R.id.pic_comment_text)).setText(comment.comment);
        ((TextView) holder.getView(R.id.pic_comment_time)).setText(
                new SimpleDateFormat("MM-dd HH:mm").format(new Date(comment.created_at * 1000)));
    }
}
