/*
 * Binds picture-feed rows. onCreateViewHolder registers the holder as click listener on four child
 * views, so their taps reach listener. onBindViewHolder reads the logged-in uid from
 * HeydoApplication on every bind to decide whether the picture is locked. It then sets the level,
 * lock and unlock-count visibility explicitly on each row, so a recycled holder never keeps the
 * previous row's state.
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
import com.f1llib.view.rfview.adapter.OnItemChildClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.picture.entity.PicListEntity;

import java.util.List;

/**
 * Rows of the picture feed: owner, picture (as the server sends it; a paid picture that is not bought and not
 * one's own also shows its lock and price), title and the like / unlock / view counts. Taps on user_head,
 * iv_pic, num_like and num_unlock go to the listener with the row's position.
 */
public class PicListAdapter extends BaseRecyclerAdapter<PicListEntity, BaseViewHolder> {
    private final Activity activity;
    private final OnItemChildClickListener listener;
    /**
     * Chosen by the caller; when false, the level label is hidden but its text is still set.
     */
    private final boolean showLevel;

    public PicListAdapter(Activity activity, List<PicListEntity> data, OnItemChildClickListener listener, boolean showLevel) {
        super(data);
        this.activity = activity;
        this.listener = listener;
        this.showLevel = showLevel;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = new BaseViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_pic_list, parent, false));
        holder.setOnItemChildClickListener(listener);
        holder.getView(R.id.user_head).setOnClickListener(holder);
        holder.getView(R.id.iv_pic).setOnClickListener(holder);
        holder.getView(R.id.num_like).setOnClickListener(holder);
        holder.getView(R.id.num_unlock).setOnClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        PicListEntity item = getItem(position);
        // Relies on getUser() being non-null, which holds while UserInfo keeps its default user.
        String myUid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
        // Locked needs all three: a price, no purchase and another owner. A price-5 picture not
        // bought and posted by someone else is locked, while the same picture of one's own is not.
        // item.user.get_uid() must be non-null here.
        boolean locked = item.picture.price != 0 && !item.is_purchase && !item.user.get_uid().equals(myUid);
        // Same avatar rule as the comment rows: logo_big unless it is null or empty, then poster,
        // and a null URI when both are missing.
        String head = TextUtils.isEmpty(item.user.getLogo_big()) ? item.user.getPoster() : item.user.getLogo_big();
        ((SimpleDraweeView) holder.getView(R.id.user_head)).setImageURI(head == null ? null : Uri.parse(head));
        ((TextView) holder.getView(R.id.pic_user_name)).setText(item.user.getNickname());
        TextView level = (TextView) holder.getView(R.id.pic_user_level);
        level.setVisibility(showLevel ? View.VISIBLE : View.GONE);
        // Shows "Lv" followed by level_desc exactly as the server sent it.
        level.setText("Lv" + item.user.getLevel_desc());
        ((SimpleDraweeView) holder.getView(R.id.iv_pic)).setImageURI(TextUtils.isEmpty(item.picture.picture_url)
                ? null : Uri.parse(item.picture.picture_url));
        // The price text is set even while the lock is hidden; str_unlock_cost takes the price as
        // its one format argument.
        holder.getView(R.id.pic_lock).setVisibility(locked ? View.VISIBLE : View.GONE);
        ((TextView) holder.getView(R.id.pic_lock)).setText(activity.getString(R.string.str_unlock_cost, item.picture.price));
        ((TextView) holder.getView(R.id.pic_desc)).setText(item.picture.desc);
        TextView like = (TextView) holder.getView(R.id.num_like);
        like.setText(String.valueOf(item.picture.like_count));
        // Switches the left-side icon between the liked and not-liked drawables according to
        // is_like.
        like.setCompoundDrawablesWithIntrinsicBounds(item.is_like ? R.drawable.yizan : R.drawable.weizan, 0, 0, 0);
        ((TextView) holder.getView(R.id.num_unlock)).setText(String.valueOf(item.picture.purchase_user_count));
        // Free pictures (price 0) hide the unlock count, since there is nothing to buy.
        holder.getView(R.id.num_unlock).setVisibility(item.picture.price == 0 ? View.GONE : View.VISIBLE);
        ((TextView) holder.getView(R.id.num_view)).setText(String.valueOf(item.picture.view_count));
    }
}
