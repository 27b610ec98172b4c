/*
 * Shows a user's follow list or favor list. The mode flag and the target uid are read from the
 * intent. The title is built from them, and a UserListFragment is hosted that gets the same values
 * as arguments. A follow callback signs and sends follow or unfollow requests, each tagged with
 * its own request code. On a failed request, the loading indicator is hidden and the list's
 * refresh is ended.
 */
package com.jt.iwala.personal.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.search.follow.FollowRequester;
import com.jt.iwala.util.SignUtils;
import com.lesports.glivesports.widget.footloadinglistview.FootLoadingListView;

import java.util.HashMap;

public class FollowActivity extends BaseActivity {
    /**
     * Request codes passed to newRequest() so the shared success and failure callbacks can tell
     * the calls apart; only REQUEST_FOLLOW and REQUEST_UNFOLLOW are sent from this class.
     */
    public static final int REQUEST_FOLLOW_LIST = 65;
    public static final int REQUEST_FAVOR_LIST = 66;
    public static final int REQUEST_FOLLOW = 67;
    public static final int REQUEST_UNFOLLOW = 68;
    private static final int PAGE_SIZE = 20;

    private FollowRequester requester;

    private FootLoadingListView listView;
    private TextView emptyView;

    private boolean isFollowMode;

    private String targetUid; // 用户id
    /**
     * Uid of the most recent follow or unfollow target, set by followCallback before the request
     * goes out.
     */
    private String followId;

    private final String fragmentTag = "FOLLOWFRAMENT";

    private UserEntity user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the base asks for the title before initViews, and the title needs the mode and the user
        isFollowMode = getIntent().getBooleanExtra("is_follow", false);
        targetUid = getIntent().getStringExtra("userphone");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.follow_activity;
    }

    @Override
    protected String getTitleText() {
        // Follows vs favors comes from isFollowMode, and "me" vs "TA" from whether targetUid
        // equals the logged-in user's uid. targetUid must be non-null here, since equals is called
        // on it.
        return isFollowMode ? (targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid()) ?
                getString(R.string.user_follows, getString(R.string.user_for_me)) : getString(R.string.user_follows, getString(R.string.user_for_ta)))
                : (targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid()) ? getString(R.string.user_favors, getString(R.string.user_for_me))
                : getString(R.string.user_favors, getString(R.string.user_for_ta)));
    }

    @Override
    protected void initViews(View v){
        // Without an intent, isFollowMode stays false (favors mode) and targetUid stays null.
        if (getIntent() != null) {
            isFollowMode = getIntent().getBooleanExtra("is_follow", false);
            targetUid = getIntent().getStringExtra("userphone");
        }
        user = HeydoApplication.instance.getUserInfo().getUser();
        Fragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        // The fragment receives the same uid and mode flag the title was built from, with
        // is_in_user_activity set to false for this host.
        args.putString("userphone", targetUid);
        args.putBoolean("is_in_user_activity", false);
        args.putBoolean("is_follow", isFollowMode);
        fragment.setArguments(args);
        // Replacing under a fixed tag swaps out any fragment already in root_view instead of
        // stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.root_view, fragment, fragmentTag).commit();
    }

    @Override
    protected void initData() {
    }

    private void setLoadingState(boolean refreshAble) {
    }

    @Override
    public void onRequestSuccess(int code, String result) {
    }

    private void showEmptyView() {
        // Favors mode (isFollowMode false) shows favor_empty; listView and emptyView must be
        // non-null when this runs.
        int text = isFollowMode ? R.string.follow_empty : R.string.favor_empty;
        emptyView.setText(text);
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus responseStatus, String resultContent) {
        super.onRequestFailed(requestCode, responseStatus, resultContent);
        // Runs after the base handling for every failed request, whatever its code: the loading
        // indicator is hidden and, if the list exists, its refresh is completed so it does not
        // keep spinning.
        dismissLoading();
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private FollowRequester.FollowCallback followCallback = new FollowRequester.FollowCallback() {

        @Override
        public void onFollow(String uid) {
            followId = uid;
            showLoading(false);
            // Request time in seconds: the server timestamp plus seconds elapsed since
            // getLastLaunchTime(); for example server 5000, launch 4900, now 4960 gives 5060. The
            // target uid and the device guid are signed with it into the FOLLOW URL.
            String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> params = new HashMap<>();
            params.put("follow_id", uid);
            params.put("guid", DeviceUtils.getGuid());
            String url = SignUtils.sign(Constants.ApiUrls.FOLLOW, params, ts);
            newRequest().url(url).requestCode(REQUEST_FOLLOW).build().execute();
        }

        @Override
        public void onUnfollow(String uid) {
            followId = uid;
            showLoading(false);
            // Same signing as onFollow; only the UNFOLLOW endpoint and the request code differ.
            String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> params = new HashMap<>();
            params.put("follow_id", uid);
            params.put("guid", DeviceUtils.getGuid());
            String url = SignUtils.sign(Constants.ApiUrls.UNFOLLOW, params, ts);
            newRequest().url(url).requestCode(REQUEST_UNFOLLOW).build().execute();
        }
    };

}
