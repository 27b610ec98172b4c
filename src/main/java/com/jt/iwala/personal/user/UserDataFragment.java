/*
 * Shows a user's profile details and interest tags, taking the user object and tag list from the
 * fragment arguments. onCreate must run first to fill userEntity and tags. onCreateView then
 * inflates the layout once, looks up the row views and binds the data. setUserData later replaces
 * both values and rebinds the same cached views, so the view must already exist when it is called.
 */
package com.jt.iwala.personal.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.personal.ThemeColors;
import com.jt.iwala.personal.widget.tag.TagItem;
import com.jt.iwala.personal.widget.tag.TagView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Description : 个人资料
 */

public class UserDataFragment extends BaseFragment {
    private View rootView;

    private View birthDateLayout;
    private View bloodLayout;
    private View emotionalLayout;
    private View occupationLayout;
    private View areaLayout;
    private TagView tagGroup;
    /**
     * Source for the five profile rows; it is read from the "user" argument and replaced by
     * setUserData.
     */
    private UserEntity userEntity;
    private View personalLabel;
    boolean dataLoaded;
    /**
     * Labels for the tag group; it may be null when the "tags" argument is absent, which hides the
     * tag section.
     */
    private List<String> tags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.e("zhangsan","zhangsan");
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        userEntity = bundle.getParcelable("user");
        tags = bundle.getStringArrayList("tags");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so a re-created view returns the same tree
        // without inflating or binding again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_personal_data, null);
            initViews();
            bindData();
        }
        return rootView;
    }
    private void initViews() {
        birthDateLayout = rootView.findViewById(R.id.birth_date_layout);
        bloodLayout = rootView.findViewById(R.id.blood_layout);
        emotionalLayout = rootView.findViewById(R.id.emotional_layout);
        occupationLayout = rootView.findViewById(R.id.occupation_layout);
        areaLayout = rootView.findViewById(R.id.area_layout);
        tagGroup = (TagView) rootView.findViewById(R.id.tag_group);
        personalLabel = rootView.findViewById(R.id.text_personal_label);
    }

    private void bindData(){
        dataLoaded = false;
        // isEmpty treats null and "" alike, so a missing birth date hides the row; a value of only
        // spaces is still shown, unlike occupation and area below.
        if (!TextUtils.isEmpty(userEntity.getBirth_date())) {
            birthDateLayout.setVisibility(View.VISIBLE);
            // Each row layout holds its own label and desc children, so the lookup is scoped to
            // the row rather than to rootView.
            TextView label = (TextView) birthDateLayout.findViewById(R.id.label);
            TextView desc = (TextView) birthDateLayout.findViewById(R.id.desc);
            label.setText(R.string.str_birth_date);
            desc.setText(userEntity.getBirth_date());
        } else {
            birthDateLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(userEntity.getBlood_type())) {
            bloodLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) bloodLayout.findViewById(R.id.label);
            TextView desc = (TextView) bloodLayout.findViewById(R.id.desc);
            label.setText(R.string.str_blood_type);
            desc.setText(userEntity.getBlood_type());
        } else {
            bloodLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(userEntity.getEmotional())) {
            emotionalLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) emotionalLayout.findViewById(R.id.label);
            TextView desc = (TextView) emotionalLayout.findViewById(R.id.desc);
            label.setText(R.string.str_emotional);
            desc.setText(userEntity.getEmotional());
        } else {
            emotionalLayout.setVisibility(View.GONE);
        }

        // Trimming before the check hides the row when the occupation is only spaces, while the
        // untrimmed text is what gets displayed.
        if (userEntity.getOccupation() != null && !TextUtils.isEmpty(userEntity.getOccupation().trim())) {
            occupationLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) occupationLayout.findViewById(R.id.label);
            TextView desc = (TextView) occupationLayout.findViewById(R.id.desc);
            label.setText(R.string.str_occupation);
            desc.setText(userEntity.getOccupation());
        } else {
            occupationLayout.setVisibility(View.GONE);
        }

        if (userEntity.getArea() != null && !TextUtils.isEmpty(userEntity.getArea().trim())) {
            areaLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) areaLayout.findViewById(R.id.label);
            TextView desc = (TextView) areaLayout.findViewById(R.id.desc);
            label.setText(R.string.str_area);
            desc.setText(userEntity.getArea());
        } else {
            areaLayout.setVisibility(View.GONE);
        }

        // The "personal label" heading is shown and hidden together with the tag group, so the
        // heading never appears without tags.
        if (tags != null && tags.size() != 0) {
            tagGroup.setVisibility(View.VISIBLE);
            personalLabel.setVisibility(View.VISIBLE);
            List<TagItem> tagItems = new ArrayList<>();
            for (String tag : tags) {
                TagItem item = new TagItem(tag);
                // The index is drawn from 0 to 5, so ThemeColors.colors must hold at least six
                // entries; background and border share one color, so each tag is a solid single
                // color.
                int colorIndex = new Random().nextInt(6);
                item.backgroundColor = ThemeColors.colors[colorIndex];
                item.borderColor = ThemeColors.colors[colorIndex];
                tagItems.add(item);
            }
            // Clearing first keeps a rebind from setUserData from appending a second copy of every
            // tag.
            tagGroup.removeAllTags();
            tagGroup.addTags(tagItems);
        } else {
            tagGroup.setVisibility(View.GONE);
            personalLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds in place, so it dereferences the row views and needs onCreateView to have run; a
     * null user fails on the first field check.
     */
    public void setUserData(UserEntity user,List<String> tagStrs){
        userEntity=user;
        tags=tagStrs;
        bindData();
    }
}
