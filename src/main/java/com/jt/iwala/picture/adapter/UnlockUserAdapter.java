/*
 * Binds each UserEntity to a row showing a head image, a nickname and, only when showLevel is set,
 * a level label. Rows are inflated from item_unlock_user with the given activity and filled by
 * position from the list passed to the base adapter.
 */
package com.jt.iwala.picture.adapter;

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
import com.jt.iwala.R;
import com.jt.iwala.data.model_new.UserEntity;

import java.util.List;

/**
 * The users who bought a picture: head, name, and (when showLevel) their level.
 */
public class UnlockUserAdapter extends BaseRecyclerAdapter<UserEntity, BaseViewHolder> {
    private final Activity activity;
    private final boolean showLevel;

    public UnlockUserAdapter(Activity activity, List<UserEntity> users, boolean showLevel) {
        super(users);
        this.activity = activity;
        this.showLevel = showLevel;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the RecyclerView can add the row
        // itself.
        return new BaseViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_unlock_user, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        UserEntity user = getItem(position);
        // Prefers logo_big and falls back to poster when logo_big is null or empty; if both are
        // missing, head is null and the image is cleared rather than parsed.
        String head = TextUtils.isEmpty(user.getLogo_big()) ? user.getPoster() : user.getLogo_big();
        ((SimpleDraweeView) holder.getView(R.id.unlock_user_head)).setImageURI(head == null ? null : Uri.parse(head));
        ((TextView) holder.getView(R.id.unlock_user_name)).setText(user.getNickname());
        TextView level = (TextView) holder.getView(R.id.unlock_user_level);
        // GONE rather than INVISIBLE, so a hidden level takes no space in the row.
        level.setVisibility(showLevel ? View.VISIBLE : View.GONE);
        // The text is set even when the label is hidden, e.g. "Lv" followed by the level
        // description.
        level.setText("Lv" + user.getLevel_desc());
    }
}
