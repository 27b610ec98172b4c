/*
 * Binds each RoomContributeEntity of a ranked list into one row of a list item layout. The top
 * three positions show a medal background with no text, and later positions show their one-based
 * rank. Each row also shows the contributor's level badge, avatar, nickname and ticket count, and
 * tapping the row opens that user's profile. Level colour and icon come from LevelUtil, keyed on
 * the level description parsed as an integer.
 */
package com.jt.iwala.live;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.live.entity.RoomContributeEntity;
import com.jt.iwala.util.LevelUtil;

import java.util.List;

public class ContributionRankAdapter extends BaseListAdapter<RoomContributeEntity> {

	public ContributionRankAdapter(Context context, List<RoomContributeEntity> datas) {
		super(context, datas);
	}

	@Override
	protected int getItemLayoutId(int position) {
		return R.layout.fc_contribution_rank_result_list_item;
	}

	@Override
	protected void bindView(View convertView, final int position) {
		TextView rankNum = ViewHolder.get(convertView, R.id.rank_num);
		// Position 0 gets r1_3x with empty text, while position 3 shows "4". Background resource 0
		// clears any medal left on a recycled row.
		switch (position) {
			case 0:
				rankNum.setText("");
				rankNum.setBackgroundResource(R.drawable.r1_3x);
				break;
			case 1:
				rankNum.setText("");
				rankNum.setBackgroundResource(R.drawable.r2_3x);
				break;
			case 2:
				rankNum.setText("");
				rankNum.setBackgroundResource(R.drawable.r3_3x);
				break;				
			default:
				rankNum.setText(String.valueOf(position + 1));
				rankNum.setBackgroundResource(0);
				break;
		}

		RoomContributeEntity entity = getItem(position);

        final UserEntity user = entity.getUser();

        ImageView level_image = ViewHolder.get(convertView, R.id.level_image);
        TextView level_text = ViewHolder.get(convertView, R.id.level_text);
        ViewGroup level_layout = ViewHolder.get(convertView, R.id.level_layout);
        setLevelView(level_layout, level_image, level_text, user.getLevel_desc());

        SimpleDraweeView simpleDraweeView = ViewHolder.get(convertView, R.id.item_user_logo);
        simpleDraweeView.setImageURI(Uri.parse(user.getLogo_big()));
        
        // The listener is set again on every bind, so a recycled row opens the profile of the user
        // it now shows, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openProfile(getContext(), user.get_uid());
            }
        });

        TextView item_user_name = ViewHolder.get(convertView, R.id.item_user_name);
        item_user_name.setText(user.getNickname());

        TextView ticket = ViewHolder.get(convertView, R.id.item_ticket);
		ticket.setText(String.valueOf(entity.getRoom_contribute_ticket()));
	}

    /**
     * level_desc must be a decimal integer string such as "12". It is parsed once for the
     * background colour and once for the icon, and a non-numeric value makes Integer.valueOf
     * throw.
     */
    private void setLevelView(ViewGroup level_layout, ImageView level_image, TextView level_text, String level_desc) {
        //level icon
        level_text.setText("" + level_desc);
        level_layout.setBackgroundResource(LevelUtil.getLevelColor(Integer.valueOf(level_desc)));
        level_image.setImageResource(LevelUtil.getLevelDrawable(Integer.valueOf(level_desc)));
    }
}
