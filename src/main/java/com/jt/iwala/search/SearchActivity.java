/*
 * Searches users by a typed keyword. The title bar's right-hand view becomes the search button.
 * search() sends a signed request carrying the device GUID and the keyword, and onRequestSuccess
 * replaces the list with the parsed users. Rows reuse UnlockUserAdapter with the level hidden, and
 * each row opens the user's detail page.
 */
package com.jt.iwala.search;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.picture.adapter.UnlockUserAdapter;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Finds users by id or nickname (the title bar's 搜索); a row opens that user's page.
 */
public class SearchActivity extends BaseActivity {
    /**
     * Tags the search request; it is the only request this screen sends, so onRequestSuccess does
     * not check the code.
     */
    private static final int REQUEST_SEARCH = 1;

    private EditText input;
    private View emptyText;
    private UnlockUserAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.str_search);
    }

    @Override
    protected void initViews(View rootView) {
        input = (EditText) rootView.findViewById(R.id.search_input);
        emptyText = rootView.findViewById(R.id.search_empty);
        // The third argument, false, hides the level label in every row.
        adapter = new UnlockUserAdapter(this, new ArrayList<UserEntity>(), false) {
            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The uid is captured at bind time, so a recycled row gets the uid of the user it
                // now shows when it is bound again.
                final String uid = getItem(position).get_uid();
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.openUserDetail(SearchActivity.this, uid);
                    }
                });
            }
        };
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.search_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // The title bar's right-hand view is reused as the search button.
        TextView searchButton = getRightTitleView();
        searchButton.setText(R.string.str_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void search() {
        String keyword = input.getText().toString().trim();
        // The keyword is trimmed first, so input made only of spaces counts as empty: a toast is
        // shown and no request is sent.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.show(this, R.string.search_input_empty);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put("keyword", keyword);
        // The URL is built by SignUtils.sign from the endpoint, the parameters and the server
        // timestamp.
        newRequest().url(SignUtils.sign(ApiUrls.SEARCH_USER, params, serverTimestamp())).requestCode(REQUEST_SEARCH).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String result) {
        List<UserEntity> users = ResponseParser.parseUserList(result);
        // Each search replaces the previous results instead of adding to them.
        adapter.clear();
        adapter.addData(users);
        // The empty hint is shown only when the search returned no users.
        emptyText.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
