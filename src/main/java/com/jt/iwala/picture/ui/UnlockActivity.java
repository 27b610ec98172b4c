/*
 * Shows the users who unlocked a picture, 20 per page, in a refreshable list. loadUsers sends a
 * signed request for page "1" or for the page after the adapter's current one, tagged PAGE_FIRST
 * or PAGE_NEXT. A first-page reply replaces the adapter's data, while a next-page reply appends to
 * it. An empty or null page turns load-more off. Any reply or failure stops the list's refresh
 * indicator.
 */
package com.jt.iwala.picture.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.view.refresh.RefreshRecyclerView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.picture.adapter.UnlockUserAdapter;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * desc：购买图片的用户列表页
 */
public class UnlockActivity extends BaseActivity {

    /**
     * Codes 0 and 1 tell a first-page reply from a next-page reply.
     */
    private static final int PAGE_FIRST = 0x00;
    private static final int PAGE_NEXT = PAGE_FIRST + 1;

    private String pictureId;
    private UnlockUserAdapter userAdapter;
    private List<UserEntity> users;

    private RefreshRecyclerView unlockList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pic_unlock);

        unlockList = (RefreshRecyclerView) findViewById(R.id.unlock_list);

        pictureId = getIntent().getStringExtra("picture_id");

        // The adapter starts on an empty list and is filled only by the replies to loadUsers.
        users = new ArrayList<>();
        userAdapter = new UnlockUserAdapter(this, users, false);
        loadUsers(false);

        unlockList.setLayoutManager(new LinearLayoutManager(this));
        unlockList.setAdapter(userAdapter);
        unlockList.setLoadMoreEnable(true);
        unlockList.setOnRefreshListener(new UnlockRefreshListener(this));
        unlockList.setOnNextPageListener(new UnlockNextPageListener(this));

        findViewById(R.id.img_back_btn).setOnClickListener(new BackClickListener(this));
        ((TextView) findViewById(R.id.center_text)).setText(R.string.str_unlock_person_list);
    }

    /**
     * For the next page the page number is one past the adapter's current page, so page 3 asks for
     * "4"; otherwise it asks for "1".
     */
    void loadUsers(boolean nextPage) {
        // server time estimated from the last sync plus the locally elapsed seconds
        String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PAGE, nextPage ? String.valueOf(userAdapter.getCurrentPage() + 1) : "1");
        params.put(ParamKeys.PAGE_SIZE, "20");
        params.put(ParamKeys.PICTURE_ID, pictureId);
        String url = SignUtils.sign(ApiUrls.PICTURE_UNLOCK_USERS, params, ts);
        newRequest().url(url).requestCode(nextPage ? PAGE_NEXT : PAGE_FIRST).build().execute();
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onRequestSuccess(int requestCode, String result) {
        super.onRequestSuccess(requestCode, result);
        switch (requestCode) {
            case PAGE_FIRST: {
                unlockList.refreshComplete();
                List<UserEntity> users = ResponseParser.parseUserList(result);
                // Clearing before adding makes a refresh replace the rows instead of adding to
                // them.
                userAdapter.clear();
                userAdapter.addData(users);
                // a refresh may follow the last page, which turned load-more off
                unlockList.setLoadMoreEnable(true);

                // A null or empty first page means there is nothing more to load.
                if (users == null || users.size() == 0) {
                    unlockList.setLoadMoreEnable(false);
                }

                break;
            }
            // Appends the page; an empty or null page ends load-more until the next refresh turns
            // it back on.
            case PAGE_NEXT:
                unlockList.refreshComplete();
                List<UserEntity> entities = ResponseParser.parseUserList(result);
                userAdapter.addData(entities);
                if (entities == null || entities.size() == 0) {
                    unlockList.setLoadMoreEnable(false);
                }

                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
        super.onRequestFailed(requestCode, status, msg);
        // the refresh or next-page spinner stops
        unlockList.refreshComplete();
    }

    /**
     * Empty BaseActivity hooks; onCreate sets the layout and finds the views itself.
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
    protected void initViews(View contentView) {

    }
}
