/*
 * Shows a paged contribution ranking for a target user, taken from the "userphone" extra or else
 * the signed-in user, and removes that user's own entry from each page. A pull-down or the first
 * load requests page 1 under REFRESH_REQUEST and replaces the adapter. A pull-up requests the
 * adapter's current page plus one under LOAD_MORE_REQUEST and appends the rows. A page shorter
 * than PAGE_SIZE turns off further pulling. The listeners reach the activity through weak
 * references, and the screen finishes at once when no user info is present.
 */
package com.jt.iwala.personal.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.util.FormatUtils;
import com.jt.iwala.util.SignUtils;
import com.lesports.glivesports.widget.footloadinglistview.FootLoadingListView;
import com.lesports.glivesports.widget.footloadinglistview.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 贡献榜
 */
public class ContributionRankActivity extends BaseActivity {
    FootLoadingListView listView;
    RankAdapter rankAdapter;
    private UserInfo userInfo;
    private String targetUid;
    /**
     * Sent as page_count; a reply with fewer rows than this is treated as the end of the list.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * These request codes route each reply to either replace the list or append to it.
     */
    private static final int REFRESH_REQUEST = 48;
    private static final int LOAD_MORE_REQUEST = 49;

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.contribute_list_title);
    }

    @Override
    protected void initViews(View contentView) {

    }

    @Override
    protected void initData() {
        userInfo = HeydoApplication.instance.getUserInfo();
        if (userInfo == null) {
            finish();
            return;
        }
        // The "userphone" extra holds the uid to rank; a missing or empty value falls back to the
        // signed-in user's uid.
        targetUid = getIntent().getStringExtra("userphone");
        if (TextUtils.isEmpty(targetUid)) {
            targetUid = userInfo.getUser().get_uid();
        }
        loadRank(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and views are set up before initData, so listView exists by the time the
        // first loadRank reply arrives.
        setContentView(R.layout.contribution_rank_activity);
        initViews();
        initData();
    }

    private void initViews() {
        listView = (FootLoadingListView) findViewById(R.id.contribution_list_view);
        listView.setOnRefreshListener(new RefreshListener(this));
        String totalTicket = getIntent().getStringExtra("total_ticket");
        // The "total_ticket" extra is formatted by FormatUtils before it is shown.
        totalTicket = FormatUtils.formatCount(totalTicket);
        ((TextView) findViewById(R.id.num_ticket)).setText(totalTicket);
        findViewById(R.id.btn_back).setOnClickListener(new BackClickListener(this));
    }

    /**
     * The weak reference keeps the list's listener from holding the activity alive.
     */
    private static class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
        private WeakReference<ContributionRankActivity> ref;

        public RefreshListener(ContributionRankActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            ContributionRankActivity activity = ref.get();
            activity.loadRank(false);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            ContributionRankActivity activity = ref.get();
            activity.loadRank(true);
        }
    }

    private static class BackClickListener implements View.OnClickListener {
        private WeakReference<ContributionRankActivity> ref;

        public BackClickListener(ContributionRankActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            ContributionRankActivity activity = ref.get();
            activity.finish();
        }
    }


    @Override
    public void onRequestSuccess(int requestCode, String str) {
        super.onRequestSuccess(requestCode, str);
        // The refresh indicator is stopped for every reply, whatever its request code.
        listView.onRefreshComplete();
        ArrayList<UserEntity> list;
        int received;
        switch (requestCode) {
            case REFRESH_REQUEST:
                list = ResponseParser.parseContributionList(str);
                if (list == null) {
                    list = new ArrayList<>();
                }
                received = list.size();
                removeCurrentUser(list);
                // A refresh builds a new adapter, so earlier pages are dropped.
                rankAdapter = new RankAdapter(this, list);
                listView.setAdapter(rankAdapter);
                // A page shorter than PAGE_SIZE is taken as the last one. The size is taken before
                // removing the target user, so a full page of 20 that contains that user goes on.
                if (received < PAGE_SIZE) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                break;
            case LOAD_MORE_REQUEST:
                list = ResponseParser.parseContributionList(str);
                if (list == null) {
                    list = new ArrayList<>();
                }
                received = list.size();
                removeCurrentUser(list);
                // Load-more appends to the adapter built by the last refresh.
                rankAdapter.addData(list);
                rankAdapter.notifyDataSetChanged();
                if (received < PAGE_SIZE) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String str) {
        super.onRequestFailed(requestCode, status, str);
        // Any failure, for either request code, is passed to the list's failed-load state.
        listView.onLoadFailed();
    }

    protected void onPrepare() {

    }

    private void loadRank(boolean isLoadMore) {
        int page = 1;
        if (isLoadMore) {
            // Load-more needs a rankAdapter from an earlier refresh; for example, an adapter at
            // page 2 leads to a request for page 3.
            page = rankAdapter.getCurrentPage() + 1;
        }
        // Same server-time estimate: the stored server timestamp plus the seconds elapsed since
        // the stored launch time.
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("guid", DeviceUtils.getGuid());
        paramMap.put("page", String.valueOf(page));
        paramMap.put("page_count", String.valueOf(PAGE_SIZE));
        paramMap.put("uid", targetUid);

        // The signature covers the method, the URL template and the parameters. The format
        // arguments that follow must match the template's placeholders in order: uid, page, size,
        // guid, timestamp, signature.
        String signature = SignUtils.sign("GET", ApiUrls.CONTRIBUTION_RANK, paramMap, timestamp);
        String url = String.format(ApiUrls.CONTRIBUTION_RANK, targetUid, page, PAGE_SIZE,
                DeviceUtils.getGuid(), timestamp, signature);
        // The request code decides whether the reply replaces the list or is appended to it.
        newRequest().url(url).requestCode(isLoadMore?LOAD_MORE_REQUEST:REFRESH_REQUEST).build().execute();

    }

    private void removeCurrentUser(ArrayList<UserEntity> list) {
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException; every entry whose uid equals targetUid is removed.
        Iterator<UserEntity> iterator = list.iterator();
        while (iterator.hasNext()){
            UserEntity userEntity = iterator.next();
            if(userEntity.get_uid().equals(targetUid)){
                iterator.remove();
            }
        }
    }
}
