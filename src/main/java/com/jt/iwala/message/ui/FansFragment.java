/*
 * Fetches one page of up to 100 followers of the logged-in user and lists them with their follow
 * time. onCreateView builds the list and adapter over the fans list, onActivityCreated signs and
 * sends the GET request, and onRequestSuccess pairs each parsed user with the followed_at field at
 * the same index of the raw data array before handing the page to the adapter.
 */
package com.jt.iwala.message.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.message.adapter.FollowListAdapter;
import com.jt.iwala.message.entity.InfoEntity;
import com.jt.iwala.util.SignUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The users that follow the logged-in user, the latest first, each with the time they followed.
 */
public class FansFragment extends BaseFragment {
    /**
     * Tags the single request this fragment sends.
     */
    private static final int REQUEST_FANS = 1;
    /**
     * Only page 1 is requested, so at most this many followers appear.
     */
    private static final int PAGE_SIZE = 100;

    private final List<InfoEntity> fans = new ArrayList<>();
    private FollowListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fans, container, false);
        ListView list = (ListView) view.findViewById(R.id.fans_list);
        list.setEmptyView(view.findViewById(R.id.fans_empty));
        adapter = new FollowListAdapter(getActivity(), fans);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String uid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
        // Current server time in seconds, estimated as the server timestamp plus the seconds since
        // the last launch; e.g. a server timestamp of 1000, a last launch time of 500 and a clock
        // now at 530 s give 1030.
        String time = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put("guid", DeviceUtils.getGuid());
        params.put("page", "1");
        params.put("page_count", String.valueOf(PAGE_SIZE));
        params.put("uid", uid);
        params.put("need_follow_relation", "1");
        // The URL below is formatted from the same values in its own order: uid, page, page size,
        // need_follow_relation, guid, time and this signature.
        String sign = SignUtils.sign("GET", Constants.ApiUrls.FAVOR_LIST_URL, params, time);
        newRequest().url(String.format(Constants.ApiUrls.FAVOR_LIST_URL, uid, 1, PAGE_SIZE, 1, DeviceUtils.getGuid(), time, sign))
                .requestCode(REQUEST_FANS).method(FProtocol.HttpMethod.GET).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        List<UserEntity> users = ResponseParser.parseUserList(response);
        List<InfoEntity> page = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(response).getJSONArray("data");
            // User i gets the followed_at of data entry i, or 0 when that field is absent.
            for (int i = 0; i < users.size(); i++) {
                page.add(new InfoEntity(users.get(i), data.getJSONObject(i).optLong("followed_at")));
            }
        } catch (JSONException e) {
            return;
        }
        fans.clear();
        adapter.addData(page);
    }
}
