/*
 * Lets the user pick personal tags from the server's full tag list and send the chosen set back.
 * onCreate reads any preselected names from the "tags" extra and starts the tag-list request.
 * onRequestSuccess switches on the request code: a tag-list response fills allTagNames and calls
 * renderTags, and a save response returns the selection to the caller. renderTags colors each tag
 * by whether selectedTags contains it, and its click listener toggles membership and recolors in
 * place. selectedTags is therefore the one piece of shared state that saveTags later joins and
 * submits.
 */
package com.jt.iwala.personal.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.personal.ThemeColors;
import com.jt.iwala.personal.entity.TagEntity;
import com.jt.iwala.personal.widget.tag.OnTagClickListener;
import com.jt.iwala.personal.widget.tag.TagItem;
import com.jt.iwala.personal.widget.tag.TagView;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class TagEditActivity extends BaseActivity implements View.OnClickListener {

    private TagView tagView;
    private ArrayList<String> selectedTags;
    private List<String> allTagNames;
    /**
     * Request codes given to newRequest and switched on in onRequestSuccess and onRequestFailed;
     * they must stay distinct or responses would be handled by the wrong branch.
     */
    private final int TYPE_LOAD_TAGS = 1, TYPE_SAVE_TAGS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_activity);
        tagView = (TagView) findViewById(R.id.tag_view);
        // A missing extra becomes an empty list, so contains, add and remove in renderTags and the
        // click listener never run on null.
        selectedTags = getIntent().getStringArrayListExtra("tags");
        if (selectedTags == null) {
            selectedTags = new ArrayList<String>();
        }
        Logger.e("jdoe", "mytags length is " + selectedTags.size());
        allTagNames = new ArrayList<String>();
        // The load is asynchronous: the tag grid is built only when onRequestSuccess receives
        // TYPE_LOAD_TAGS, so it stays empty until then.
        requestTags();
        TextView rightText = (TextView) findViewById(R.id.right_text);
        rightText.setOnClickListener(this);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(R.string.str_save);
        findViewById(R.id.img_back_btn).setOnClickListener(this);
        TextView center = (TextView) findViewById(R.id.center_text);
        center.setText(R.string.str_edit);
    }

    private void requestTags() {
        // Server time in seconds, advanced by the local time elapsed since it was recorded
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 -
                HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Constants.ParamKeys.guid, DeviceUtils.getGuid());
        // SignUtils.sign builds the final request URL from the endpoint, the parameter map and the
        // timestamp.
        String fullUrl = SignUtils.sign(Constants.ApiUrls.tagListUrl, map, timestamp);
        newRequest().url(fullUrl).requestCode(TYPE_LOAD_TAGS).build().execute();
    }

    private void saveTags() {
        // Joins the selection with commas, e.g. ["a", "b", "c"] becomes "a,b,c"; an empty
        // selection sends an empty tags value.
        String tags = "";
        for (int i = 0; i < selectedTags.size(); i++) {
            if (i == 0) {
                tags += selectedTags.get(i);
            } else {
                tags += "," + selectedTags.get(i);
            }
        }
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 -
                HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Constants.ParamKeys.guid, DeviceUtils.getGuid());
        map.put(Constants.ParamKeys.tags, tags);
        String fullUrl = SignUtils.sign(Constants.ApiUrls.saveTagsUrl, map, timestamp);
        newRequest().url(fullUrl).requestCode(TYPE_SAVE_TAGS).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestType, String data) {
        super.onRequestSuccess(requestType, data);
        switch (requestType) {
            case TYPE_LOAD_TAGS:
                List<TagEntity> allTags = ResponseParser.parseTagList(data);
                // Names are appended in server order, and each name's index becomes its TagItem id
                // in renderTags.
                for (TagEntity tag : allTags) {
                    allTagNames.add(tag.tag_name);
                }
                renderTags();
                break;

            case TYPE_SAVE_TAGS:
                try {
                    JSONObject result = new JSONObject(data);
                    if ("success".equals(result.getString("status"))) {
                        // The edited list goes back under the same "tags" key it arrived with, and
                        // the screen closes only on a "success" status.
                        setResult(RESULT_OK, new Intent().putStringArrayListExtra("tags", selectedTags));
                        ToastUtils.show(this, "保存成功");
                        finish();
                    } else {
                        ToastUtils.show(this, "保存失败");
                    }
                } catch (Exception e) {
                    ToastUtils.show(this, "保存失败");
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestType, FProtocol.NetDataProtocol.ResponseStatus status, String errorMessage) {
        super.onRequestFailed(requestType, status, errorMessage);
        // Only save failures show a toast; a failed tag-list load leaves the grid empty.
        switch (requestType) {
            case TYPE_SAVE_TAGS:
                ToastUtils.show(this, "保存失败");
                break;
        }
    }

    private void renderTags() {
        // One Random serves the first render and every later click, so a tag may get a different
        // color each time it is selected.
        final Random random = new Random();
        List<TagItem> tagItemList = new ArrayList<TagItem>();
        for (int i = 0; i < allTagNames.size(); i++) {
            final TagItem tagItem = new TagItem(i, allTagNames.get(i));
            // Selected tags use one random ThemeColors entry for both background and border with
            // white text; with five colors, nextInt(5) picks an index from 0 to 4.
            if (selectedTags.contains(allTagNames.get(i))) {
                int index = random.nextInt(ThemeColors.colors.length);
                tagItem.backgroundColor = ThemeColors.colors[index];
                tagItem.borderColor = ThemeColors.colors[index];
                tagItem.textColor = ThemeColors.white;
            } else {
                tagItem.backgroundColor = Color.WHITE;
                tagItem.borderColor = 0xffeaeaea;
                tagItem.textColor = ThemeColors.gray;
            }
            tagItem.maskColor = ThemeColors.translucentMask;
            tagItem.textSize = 12;
            tagItemList.add(tagItem);
        }
        tagView.setTags(tagItemList);
        tagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, TagItem tagItem) {
                // Toggles the tapped tag: the TagItem is changed in place and refresh redraws it.
                // New picks are appended, so the saved string lists preselected tags first and
                // then new ones in click order.
                if (selectedTags.contains(tagItem.text)) {
                    selectedTags.remove(tagItem.text);
                    tagItem.backgroundColor = Color.WHITE;
                    tagItem.borderColor = 0xffeaeaea;
                    tagItem.textColor = ThemeColors.gray;
                    tagView.refresh();
                } else {
                    selectedTags.add(tagItem.text);
                    int index = random.nextInt(ThemeColors.colors.length);
                    tagItem.backgroundColor = ThemeColors.colors[index];
                    tagItem.borderColor = ThemeColors.colors[index];
                    tagItem.textColor = ThemeColors.white;
                    tagView.refresh();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back_btn:
                finish();
                break;

            case R.id.right_text:
                saveTags();
                break;
        }
    }

    /**
     * These BaseActivity hooks return empty values because onCreate sets the layout and finds the
     * views itself.
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initViews(View view) {
    }

    @Override
    protected void initData() {
    }
}
