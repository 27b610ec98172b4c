/*
 * Shows the contribution ranking of one live room in a pull-to-refresh list and pages through it.
 * loadContributions signs and sends either a first-page refresh or a next-page request.
 * onRequestSuccess rebuilds the adapter on refresh or appends on load-more, and switches pull-up
 * off once a page comes back short. The room comes from the "roomId" argument, and page one is
 * requested again whenever the fragment is created, resumes or is shown after being hidden. The
 * back button hides the fragment instead of removing it, which keeps its state for the next show.
 */
package com.jt.iwala.live.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.live.ContributionRankAdapter;
import com.jt.iwala.live.entity.RoomContributeEntity;
import com.jt.iwala.util.SignUtils;
import com.lesports.glivesports.widget.footloadinglistview.FootLoadingListView;
import com.lesports.glivesports.widget.footloadinglistview.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 直播间贡献榜
 */
public class RoomContributeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cached across onCreateView calls, so the view tree and its listeners are built only once.
     */
    private View rootView;
    private TextView titleView;
    FootLoadingListView listView;
    ContributionRankAdapter adapter;
    private int roomId;
    /**
     * Request codes that tell onRequestSuccess whether to replace the list or extend it.
     */
    private static final int REQUEST_REFRESH = 48;
    private static final int REQUEST_LOAD_MORE = 49;
    private static final int PAGE_SIZE = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_room_contribute, null);
            titleView = (TextView) rootView.findViewById(R.id.center_text);
            rootView.findViewById(R.id.img_back_btn).setOnClickListener(this);
            titleView.setText(R.string.contribute_rank);
            listView = (FootLoadingListView) rootView.findViewById(R.id.contribution_list_view);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    //下拉刷新
                    loadContributions(false);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    //加载更多
                    loadContributions(true);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getInt returns 0 when the argument is missing. roomId must be set before the first
        // request because it is both signed and placed in the URL.
        roomId = getArguments().getInt("roomId");
        // On first display onResume follows this call and requests page one again.
        loadContributions(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContributions(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadContributions(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back_btn:
                // Hiding keeps the fragment and its data. Showing it again triggers
                // onHiddenChanged, which refreshes the list.
                getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
                break;
        }
    }

    /**
     * 加载贡献榜
     */
    private void loadContributions(boolean loadMore) {
        // Before the first refresh has answered there is no adapter, so a pull-up loads page one.
        loadMore = loadMore && adapter != null;
        int page = 1;
        if (loadMore) {
            // The next page is the adapter's current page plus one.
            page = adapter.getCurrentPage() + 1;
        }
        // Server time estimate: the stored server timestamp plus the seconds since the last
        // launch.
        String serverTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PAGE, String.valueOf(page));
        params.put(ParamKeys.PAGE_COUNT, String.valueOf(PAGE_SIZE));
        params.put(ParamKeys.ROOM_ID, String.valueOf(roomId));
        // The signature covers guid, page, page count and room id, so the URL below must use the
        // same values. The load-more branch recomputes the same page as adapter.getCurrentPage() +
        // 1.
        String sign = SignUtils.sign("GET", ApiUrls.ROOM_CONTRIBUTE, params, serverTimeStamp);
        if (loadMore) {
            newRequest().url(String.format(ApiUrls.ROOM_CONTRIBUTE, roomId, adapter.getCurrentPage() + 1, PAGE_SIZE, DeviceUtils.getGuid(), serverTimeStamp, sign))
                    .requestCode(REQUEST_LOAD_MORE).build().execute();
        } else {
            newRequest().url(String.format(ApiUrls.ROOM_CONTRIBUTE, roomId, 1, PAGE_SIZE, DeviceUtils.getGuid(), serverTimeStamp, sign))
                    .requestCode(REQUEST_REFRESH).build().execute();
        }
    }

    @Override
    public void onRequestSuccess(int requestTag, String data) {
        super.onRequestSuccess(requestTag, data);
        // Stops the refresh indicator for either request before the result is handled.
        listView.onRefreshComplete();
        switch (requestTag) {
            case REQUEST_REFRESH:
                //下拉刷新
                ArrayList<RoomContributeEntity> dataList = ResponseParser.parseRoomContributeList(data);
                // A null parse result is treated as an empty page, so the adapter and the mode
                // check still run.
                if (dataList == null) {
                    dataList = new ArrayList<RoomContributeEntity>();
                }
                // Replacing the adapter drops the rows of every earlier page.
                adapter = new ContributionRankAdapter(getActivity(), dataList);
                listView.setAdapter(adapter);
                // A short page means there is no further page. Example: 13 rows is fewer than 20,
                // so only pull-down refresh stays enabled; a full page enables pull-up again.
                if (dataList.size() < PAGE_SIZE) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                break;
            case REQUEST_LOAD_MORE:
                ArrayList<RoomContributeEntity> newList = ResponseParser.parseRoomContributeList(data);
                if (newList == null) {
                    newList = new ArrayList<RoomContributeEntity>();
                }
                // Appends to the current list. Example: a 20-row page keeps pull-up on, while 7
                // rows switch the list to pull-down only.
                adapter.addData(newList);
                adapter.notifyDataSetChanged();
                if (newList.size() < PAGE_SIZE) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                break;
        }
    }
}
