/*
 * Lists, page by page, the users tied to a target user: the follow list when "is_follow" is set,
 * otherwise the favor list. onCreate reads the arguments and onCreateView builds the recycler and
 * adapter. onActivityCreated then requests page 1, and scrolling to the end requests the adapter's
 * next page. Each response comes back through onRequestSuccess, keyed by request code. A refresh
 * replaces the list and an append extends it. Load-more stays enabled only while a full page of
 * PAGE_SIZE arrives, and an empty view from a ViewStub is shown when the first page is empty or
 * fails.
 */
package com.jt.iwala.personal.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.view.refresh.OnNextPageListener;
import com.f1llib.view.refresh.RefreshRecyclerView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.picture.adapter.UserListAdapter;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserListFragment extends BaseFragment {
    /**
     * The two request codes separate a first-page load, which replaces the list, from a next-page
     * load, which appends to it.
     */
    public static final int REQUEST_REFRESH = 0x41;
    public static final int REQUEST_LOAD_MORE = 0x42;
    /**
     * Sent as page_count and also used as the end-of-list test: a shorter page means there is
     * nothing more to load.
     */
    private static final int PAGE_SIZE = 20;


    private RefreshRecyclerView recyclerView;

    private UserListAdapter adapter;
    private List<UserEntity> userList;
    private UserEntity currentUser;
    private View emptyView;
    private TextView emptyText;

    private View rootView;
    /**
     * Filled from the "userphone" argument and sent as the uid of the list owner.
     */
    private String targetUid;//用户ID
    private boolean isFollow;
    private boolean isInUserActivity;//是否在UserActivity中

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        targetUid = bundle.getString("userphone");
        isFollow = bundle.getBoolean("is_follow");
        isInUserActivity = bundle.getBoolean("is_in_user_activity");
        currentUser = HeydoApplication.instance.getUserInfo().getUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree, adapter and userList are created only once, so a re-created view keeps
        // the loaded rows.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.picture_fragment, null);
            recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.pic_rfrecycleview);
            userList = new ArrayList<>();
            // The adapter gets the inverse of isInUserActivity as its third argument.
            adapter = new UserListAdapter(getActivity(), userList, !isInUserActivity);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Pull-to-refresh is off; the only way to load more is the next-page listener below.
            recyclerView.setRefreshEnable(false);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnNextPageListener(new OnNextPageListener() {
                @Override
                public void onNextPage() {
                    requestPage(true);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestPage(false);
    }

    private void requestPage(boolean isLoad) {
        int page = 1;
        int requestCode = REQUEST_REFRESH;
        if (isLoad) {
            // The next page number comes from the adapter's current page, so pages follow what the
            // adapter has already added.
            page = adapter.getCurrentPage() + 1;
            requestCode = REQUEST_LOAD_MORE;
        }
        String url = Constants.ApiUrls.FAVOR_LIST_URL;
        if (isFollow) {
            url = Constants.ApiUrls.FOLLOW_LIST_URL;
        }
        // Same server-adjusted clock as the signature: the server timestamp plus seconds elapsed
        // since the last launch time.
        String time = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put("guid", DeviceUtils.getGuid());
        params.put("page", String.valueOf(page));
        params.put("page_count", String.valueOf(PAGE_SIZE));
        params.put("uid", targetUid);
        params.put("need_follow_relation", "1");

        // The signed params and the format arguments must agree: targetUid, page, PAGE_SIZE, the
        // literal 1 for need_follow_relation, guid, time, then sign, in the template's placeholder
        // order.
        String sign = SignUtils.sign("GET", url, params,
                time);
        newRequest().url(String.format(url,
                targetUid, page, PAGE_SIZE, 1, DeviceUtils.getGuid(), time, sign)).requestCode(requestCode).method(FProtocol.HttpMethod.GET).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        super.onRequestSuccess(requestCode, response);
        if (recyclerView != null) {
            // The refresh indicator is stopped before the request code is examined, so it ends for
            // both request kinds.
            recyclerView.refreshComplete();
        }
        switch (requestCode) {
            case REQUEST_REFRESH:
                ArrayList<UserEntity> entities = ResponseParser.parseUserList(response);
                if (entities != null && entities.size() != 0) {
                    // On the follow list every entry is marked as followed with "1".
                    if (isFollow) {
                        for (UserEntity item : entities) {
                            item.setIsFollowed("1");
                        }
                    }
                    adapter.clear();
                    adapter.addData(entities);
                    // For example, 20 entries keep load-more on, while 13 turn it off because the
                    // list has ended.
                    recyclerView.setLoadMoreEnable(true);
                    if (entities.size() < PAGE_SIZE) {
                        recyclerView.setLoadMoreEnable(false);
                    }
                    hideEmptyView();
                } else {
                    recyclerView.setLoadMoreEnable(false);
                    showEmptyView();
                }
                break;
            case REQUEST_LOAD_MORE:
                ArrayList<UserEntity> moreEntities = ResponseParser.parseUserList(response);
                if (isFollow) {
                    for (UserEntity item : moreEntities) {
                        item.setIsFollowed("1");
                    }
                }
                if (moreEntities != null) {
                    adapter.addData(moreEntities);
                }
                // A null result or a short page ends paging; a full page of 20 keeps the next-page
                // listener active.
                if (moreEntities == null || moreEntities.size() < PAGE_SIZE) {
                    recyclerView.setLoadMoreEnable(false);
                } else {
                    recyclerView.setLoadMoreEnable(true);
                }
                break;
            default:
                break;
        }
    }

    private void updateEmptyText() {
        // The empty message depends on which list is shown.
        int resId = isFollow ? R.string.follow_empty : R.string.favor_empty;
        emptyText.setText(resId);
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String response) {
        super.onRequestFailed(requestCode, status, response);
        // Only a failed first page shows the empty view; a failed next page leaves the rows
        // already loaded.
        switch (requestCode) {
            case REQUEST_REFRESH:
                showEmptyView();
                break;
        }
    }

    private void showEmptyView() {
        // A ViewStub can be inflated only once, so the inflated view is cached here and the stub
        // is never looked up again; getView() means the fragment view must exist.
        if (emptyView == null) {
            ViewStub viewStub = (ViewStub) getView().findViewById(R.id.empty_layout);
            viewStub.inflate();
            emptyView = getView().findViewById(R.id.empty_view);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        // Does nothing when the empty view was never inflated.
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
