/*
 * Binds audio orders to list rows that show the user's avatar, name, age, constellation and a
 * colored sex bar. Each row's join button, play button and the row itself share one click
 * listener. That listener forwards the row position and the clicked view to the
 * OnItemActionListener given through setListener.
 */
package com.jt.iwala.find.audio.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;

import java.util.List;

public class AudioAdapter extends BaseListAdapter<AudioOrderEntity> {

    public int selectedPosition = -1;

    /**
     * Receives the clicked view itself, so the handler can tell the join button, the play button
     * and the row body apart.
     */
    public interface OnItemActionListener{
        void onItemAction(int position, View view);
    }
    private OnItemActionListener listener;

    public AudioAdapter(Context mContext, List<AudioOrderEntity> mList) {
        super(mContext, mList);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getItemLayoutId(int i) {
        return R.layout.audio_list_adpter;
    }

    @Override
    protected void bindView(View view, final int position) {
        AudioOrderEntity entity = getItem(position);

        SimpleDraweeView thumb = (SimpleDraweeView) ViewHolder.get(view, R.id.user_head);
        TextView userName = (TextView) ViewHolder.get(view, R.id.user_name);
        TextView userAge = (TextView) ViewHolder.get(view, R.id.user_age);
        TextView userConstellation = (TextView) ViewHolder.get(view, R.id.user_constellatory);
        View sexLine = ViewHolder.get(view, R.id.sex_line);

        ImageView playButton = (ImageView) ViewHolder.get(view, R.id.button_play_record);
        ImageView joinButton = (ImageView) ViewHolder.get(view, R.id.button_join);

        View.OnClickListener clickListener;
        // A recycled row view keeps its listener in tag_first, so only a newly inflated row gets a
        // new one. setListener must have been called before any row is clicked, because the
        // listener is invoked without a null check.
        if(view.getTag(R.id.tag_first) == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction((Integer) view.getTag(R.id.tag_second), v);
                }
            };
            view.setTag(R.id.tag_first, clickListener);
        }else{
            clickListener = (View.OnClickListener) view.getTag(R.id.tag_first);
        }
        // The reused listener reads the row's current position from this tag.
        view.setTag(R.id.tag_second, position);

        joinButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);

        // The avatar is loaded only when a user with a non-empty big logo URL is present; a row
        // whose entity has no user gets its click wiring and nothing else.
        if(entity.user != null && !TextUtils.isEmpty(entity.user.getLogo_big())){
            thumb.setImageURI(Uri.parse(entity.user.getLogo_big()));
        }
        if (entity.user == null) {
            return;
        }
        userName.setText(entity.user.getNickname());
        userAge.setText(String.valueOf(entity.user.getAge()));
        userConstellation.setText(entity.user.getConstellation());

        // Men get a dark grey bar (0xff444444) and everyone else a red one (0xffe72a2e), both
        // fully opaque ARGB colors.
        sexLine.setBackgroundColor(entity.user.isMan() ? 0xff444444 : 0xffe72a2e);
    }
}
