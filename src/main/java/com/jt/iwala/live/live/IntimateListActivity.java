/*
 * Shows the current user's intimate friends in a list, lets the user tick any number of them, and
 * returns the ticked uids to the caller as one comma-separated extra. onCreate requests page one,
 * and the reply builds the IntimateFriendAdapter, whose row clicks add or remove uids in
 * selectedUserIds, a set shared by the activity and its inner adapter. The confirm button joins
 * that set and finishes with RESULT_OK, while the close button finishes without setting a result.
 * Requests are signed with a server-aligned timestamp computed in loadIntimateList.
 */
package com.jt.iwala.live.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.requestdata.FProtocol;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.util.SignUtils;
import com.lesports.glivesports.widget.footloadinglistview.FootLoadingListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 密友列表
 */
public class IntimateListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * firstPageNo is both the page number of the first request and its request code.
     * loadMorePageNo is only a request code, matched in onRequestSuccess.
     */
    private final int firstPageNo = 1;
    private final int loadMorePageNo = 2;
    private final int pageSize = 20;
    private IntimateFriendAdapter friendAdapter;
    private FootLoadingListView listView;
    private String currentUserId;
    /**
     * Holds uids, so ticking the same user twice cannot duplicate an id. It persists across page
     * loads because rows look up their state by uid.
     */
    HashSet<String> selectedUserIds = new HashSet<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intimate_list);
        initViews();
        // Must be read before loadIntimateList, which signs the request and formats it into the
        // URL with this uid.
        currentUserId = HeydoApplication.instance.getUserInfo().getUser().get_uid();
        loadIntimateList(false);
    }

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    private void initViews(){
        listView = (FootLoadingListView) findViewById(R.id.listview);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);
    }

    private void loadIntimateList(boolean loadMore) {
        // Estimates the current server time in seconds as the stored server timestamp plus the
        // seconds elapsed since the last launch. Example: server 1000, last launch 900 and local
        // time 950 give 1050.
        String serverTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));

        if (!loadMore){
            HashMap<String,String> params = new HashMap<String, String>();
            params.put(ParamKeys.UID, currentUserId);
            params.put(ParamKeys.PAGE, String.valueOf(firstPageNo));
            params.put(ParamKeys.PAGE_COUNT, String.valueOf(pageSize));
            params.put(ParamKeys.GUID,DeviceUtils.getGuid());
            // The signed params must carry the same uid, page, count and guid that are formatted
            // into the URL.
            String sign= SignUtils.sign("GET", ApiUrls.INTIMATE_LIST,params,serverTimeStamp);
            newRequest().url(String.format(ApiUrls.INTIMATE_LIST,currentUserId,firstPageNo,pageSize,DeviceUtils.getGuid(), serverTimeStamp,sign))
                    .method(FProtocol.HttpMethod.GET).requestCode(firstPageNo).build().execute();
        }else{
            // Load-more depends on friendAdapter, which exists only after a first-page response.
            // The next page is the adapter's current page plus one.
            int currentPageNo = friendAdapter.getCurrentPage();
            HashMap<String,String> params = new HashMap<String, String>();
            params.put(ParamKeys.UID, currentUserId);
            params.put(ParamKeys.PAGE, String.valueOf(currentPageNo + 1));
            params.put(ParamKeys.PAGE_COUNT, String.valueOf(pageSize));
            params.put(ParamKeys.GUID,DeviceUtils.getGuid());
            String sign= SignUtils.sign("GET", ApiUrls.INTIMATE_LIST,params, serverTimeStamp);
            newRequest().url(String.format(ApiUrls.INTIMATE_LIST,currentUserId, currentPageNo + 1,pageSize,DeviceUtils.getGuid(), serverTimeStamp,sign))
                    .method(FProtocol.HttpMethod.GET).requestCode(loadMorePageNo).build().execute();
        }
    }

    @Override
    public void onRequestSuccess(int requestTag, String data) {
        super.onRequestSuccess(requestTag,data);
        switch (requestTag){
            // A first-page response replaces the adapter, so rows from earlier pages are dropped
            // while selectedUserIds keeps its ticks.
            case firstPageNo:
                ArrayList<UserEntity> dataList = ResponseParser.parseUserList(data);
                friendAdapter = new IntimateFriendAdapter(this, dataList);
                listView.setAdapter(friendAdapter);
                break;
            case loadMorePageNo:
                ArrayList<UserEntity> newDataList = ResponseParser.parseUserList(data);
                // Appends the parsed users to the existing rows and then redraws the list.
                friendAdapter.addData(newDataList);
                friendAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_close:
                finish();
                break;
            case R.id.confirm_button:
                // The result intent carries the joined uids under
                // ReleaseActivity.EXTRA_FRIENDS_ID.
                Intent intent = new Intent();
                intent.putExtra(ReleaseActivity.EXTRA_FRIENDS_ID,joinIds(selectedUserIds));
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Joins ids with commas in the set's iteration order, which HashSet does not fix. Example:
     * {"7","9"} may give "7,9" or "9,7". An empty set gives an empty string because the
     * trailing-comma removal is skipped.
     */
    private String joinIds(HashSet<String> ids){
        Iterator iterator = ids.iterator();
        StringBuilder ret_str = new StringBuilder();
        while (iterator.hasNext()){
            ret_str.append((String) iterator.next());
            ret_str.append(",");
        }
        if (ret_str.length() > 0) {
            ret_str.deleteCharAt(ret_str.length() - 1);
        }
        return new String(ret_str);
    }

    @Override
    public void onRequestFailed(int requestTag, FProtocol.NetDataProtocol.ResponseStatus status, String errorInfo) {
        super.onRequestFailed(requestTag,status,errorInfo);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty; the views are wired by the private initViews() called from onCreate.
     */
    @Override
    protected void initViews(View topbarView) {

    }

    @Override
    protected void initData() {

    }

    /**
     * An inner class, so its click handler can read and change the activity's selectedUserIds.
     */
    private class IntimateFriendAdapter extends BaseListAdapter<UserEntity> {

        public IntimateFriendAdapter(Context context, List<UserEntity> list) {
            super(context, list);
        }

        @Override
        protected int getItemLayoutId(int position) {
            return R.layout.intimate_list_item;
        }

        @Override
        protected void bindView(View view, int position) {
            SimpleDraweeView headView = ViewHolder.get(view,R.id.img_user_head);
            TextView nameTextView = ViewHolder.get(view,R.id.tv_user_name);
            TextView levelTextView = ViewHolder.get(view,R.id.tv_star_level);
            final View label = ViewHolder.get(view,R.id.friend_label);
            final UserEntity user = getItem(position);
            String logo_big = user.getLogo_big();
            // A null logo URL clears the image, so a recycled row does not keep another user's
            // avatar.
            if(null != logo_big){
                headView.setImageURI(Uri.parse(logo_big));
            } else {
                headView.setImageURI((Uri) null);
            }
            nameTextView.setText(user.getNickname());
            levelTextView.setText(user.getLevel_desc());
            // A reused row shows this user's selection, not the previous user's.
            label.setVisibility(selectedUserIds.contains(user.get_uid()) ? View.VISIBLE : View.INVISIBLE);
            // The listener captures this row's user and label, and toggles the user's membership
            // in selectedUserIds while keeping the label's visibility in step.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedUserIds.contains(user.get_uid())){
                        selectedUserIds.remove(user.get_uid());
                        label.setVisibility(View.INVISIBLE);
                    }else{
                        selectedUserIds.add(user.get_uid());
                        label.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

}
