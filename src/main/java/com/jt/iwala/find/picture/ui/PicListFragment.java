/*
 * Shows a paged, pull-to-refresh list of pictures, either a general feed or one user's pictures,
 * and handles liking, unlocking and opening them. Each network call builds a parameter map, signs
 * it with SignUtils together with a server-aligned timestamp, and sends the signed string as the
 * request URL under one of the MSG_ request codes. onRequestSuccess and onRequestFailed then
 * switch on that code to update picList and notify the adapter by position. Changes made on other
 * screens arrive through PicListObservable as update calls, which reload, remove or patch rows by
 * picture id.
 */
package com.jt.iwala.find.picture.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.f1llib.view.refresh.OnNextPageListener;
import com.f1llib.view.refresh.RefreshRecyclerView;
import com.f1llib.view.rfview.adapter.OnItemChildClickListener;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.base.widget.CommonDialog;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.picture.PicListObservable;
import com.jt.iwala.find.picture.adapter.PicListAdapter;
import com.jt.iwala.picture.entity.PicListEntity;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the row-click listener handed to the adapter and an Observer of PicListObservable,
 * so adapter clicks and outside changes both end up editing the same picList.
 */
public class PicListFragment extends BaseFragment implements OnItemChildClickListener, Observer {

    /**
     * Request codes passed to newRequest() and switched on in the result callbacks; each must stay
     * distinct, because onRequestSuccess and onRequestFailed choose their branch only by this
     * value.
     */
    private static final int MSG_LOAD_FIRST = 1;
    private static final int MSG_LOAD_NEXT = 2;
    private static final int MSG_LIKE = 3;
    private static final int MSG_UNLIKE = 4;
    private static final int MSG_PURCHASE = 5;


    RefreshRecyclerView recyclerView;
    /**
     * The list given to the adapter; handlers index it with adapter positions, so it must not be
     * reordered without notifying the adapter.
     */
    List<PicListEntity> picList;
    private PicListAdapter adapter;
    private View emptyView;

    /**
     * Set only by the pull-to-refresh listener and cleared by both load results and by a failed
     * first load; it keeps overlapping pull-to-refresh requests from being sent.
     */
    private boolean isLoading;
    private CommonDialog unlockDialog;
    private String logTag = "PICTUREFRAGMENT";
    /**
     * Id of the picture last tapped on its image; the unlock dialog's button reads it when
     * clicked, not when the dialog is built.
     */
    private String pendingPictureId;
    private boolean isPersonal;
    private String userId;
    private boolean showLevel;//是否显示经验等级
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isPersonal = bundle.getBoolean("is_personal_pic");
            userId = bundle.getString("userphone");
            // An empty or absent "userphone" falls back to the signed-in user, so a personal list
            // with no id shows the viewer's own pictures.
            if (TextUtils.isEmpty(userId)) {
                userId = HeydoApplication.instance.getUserInfo().getUser().get_uid();
            }
            showLevel = bundle.getBoolean("is_show_level", false);
        }
        // Only the general feed and the viewer's own list listen for outside changes; another
        // user's list does not. onDestroy repeats the same test so that register and unregister
        // stay paired. With no arguments, isPersonal is false and the fragment registers.
        if (!isPersonal || HeydoApplication.instance.getUserInfo().getUser().get_uid().equals(userId)) {
            PicListObservable.getInstance().addObserver(this);
            Logger.e("jdoe", "add Oberservable");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so the list, adapter and listeners are
        // set up once and loaded rows survive a return from the back stack.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.picture_fragment, null);
            recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.pic_rfrecycleview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            picList = new ArrayList<>();
            adapter = new PicListAdapter(getActivity(), picList, this, showLevel);
            recyclerView.setAdapter(adapter);
            recyclerView.setRefreshEnable(true);
            // Pull-to-refresh reloads page 1; the isLoading test drops a second pull while one is
            // still pending.
            recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!isLoading) {
                        isLoading = true;
                        //refresh
                        requestPicList(false);
                    }
                }
            });
            // Paging asks for the page after the adapter's current one and leaves isLoading alone.
            recyclerView.setOnNextPageListener(new OnNextPageListener() {
                @Override
                public void onNextPage() {
                    requestPicList(true);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs once the activity exists, so showEmptyView can use getView() when
        // the result comes back.
        requestPicList(false);
        MobclickAgent.onPageStart("PicListPage");
    }

    private void requestPicList(boolean isLoadMore) {
        // server time plus the seconds elapsed locally since it was received
        long timestamp = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        // Example: if the adapter reports page 2, a load-more request sends page "3"; a refresh
        // always sends "1". Each page asks for 20 rows.
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PAGE, isLoadMore ? String.valueOf(adapter.getCurrentPage() + 1) : "1");
        params.put(ParamKeys.PAGE_SIZE, "20");

        String sign;
        // USER_ID is put into params before the map is handed to SignUtils.sign. Only the personal
        // list sends it, and it signs against USER_PICTURE_LIST.
        if (isPersonal) {
            params.put(ParamKeys.USER_ID, userId);
            sign = SignUtils.sign(ApiUrls.USER_PICTURE_LIST, params, String.valueOf(timestamp));
        } else {
            sign = SignUtils.sign(ApiUrls.PICTURE_LIST, params, String.valueOf(timestamp));
        }

        // SignUtils.sign returns the full signed request string, so it is used directly as the
        // URL.
        newRequest().url(sign).requestCode(isLoadMore ? MSG_LOAD_NEXT : MSG_LOAD_FIRST).build().execute();
    }

    private void requestUnlock(String picId) {
        // The same server-aligned timestamp as in requestPicList. Example: a server time of 1000
        // recorded at local second 900, with a current local second of 950, signs with 1050.
        long timestamp = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, picId);
        String sign = SignUtils.sign(ApiUrls.UNLOCK_PICTURE, params, String.valueOf(timestamp));
        // The response is handled under MSG_PURCHASE, which reads picture_id and picture_url from
        // it instead of relying on pendingPictureId.
        newRequest().url(sign).requestCode(MSG_PURCHASE).build().execute();
    }

    @Override
    public void onRequestSuccess(int type, String response) {
        super.onRequestSuccess(type, response);

        switch (type) {
            case MSG_LOAD_FIRST:
                isLoading = false;
                final List<PicListEntity> firstPage = ResponseParser.parsePicList(response);

                // The old rows are cleared before the new page is added, so a refresh replaces the
                // list rather than appending to it.
                adapter.clear();
                // An empty or unparsable first page turns paging off and shows the placeholder; a
                // non-empty one hides the placeholder and turns paging back on.
                if (firstPage == null || firstPage.size() == 0) {
                    recyclerView.setLoadMoreEnable(false);
                    showEmptyView();
                } else {
                    hideEmptyView();
                    adapter.addData(firstPage);
                    recyclerView.setLoadMoreEnable(true);
                }
                recyclerView.refreshComplete();
                break;
            case MSG_LOAD_NEXT:
                isLoading = false;
                recyclerView.refreshComplete();

                List<PicListEntity> entityList = ResponseParser.parsePicList(response);

                // An empty next page is taken as the end of the list, and load-more stays off
                // until a later first-page load succeeds.
                if (entityList != null && entityList.size() != 0) {
                    adapter.addData(entityList);
                    recyclerView.setLoadMoreEnable(true);
                } else
                    recyclerView.setLoadMoreEnable(false);
                recyclerView.refreshComplete();
                break;
            case MSG_LIKE:
                try {
                    JSONObject object = new JSONObject(response);
                    // The row is matched by the picture_id in the response, not by the tapped
                    // position, so the right row is marked even if the list changed while the
                    // request was pending. Only the first match is changed, and parse errors are
                    // logged and swallowed.
                    String likeId = object.getString("picture_id");
                    for (PicListEntity entity : picList) {
                        if (entity.picture.id.equals(likeId)) {
                            entity.is_like = true;
                            Logger.e("jdoe", "index is " + picList.indexOf(entity));
                            entity.picture.like_count++;
                            adapter.notifyItemChanged(picList.indexOf(entity));
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.e("jdoe", e.toString());
                    e.printStackTrace();
                }
                break;
            case MSG_UNLIKE:
                try {
                    JSONObject object = new JSONObject(response);
                    String likeId = object.getString("picture_id");
                    // Mirrors MSG_LIKE: the first row with the returned id is unmarked and its
                    // like count goes down by one.
                    for (PicListEntity entity : picList) {
                        if (entity.picture.id.equals(likeId)) {
                            entity.is_like = false;
                            entity.picture.like_count--;
                            adapter.notifyItemChanged(picList.indexOf(entity));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_PURCHASE:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    // Any status other than "success" goes to the error_code branch; codes other
                    // than the two tested show nothing.
                    if ("success".equals(status)) {
                        String picId = jsonObject.getString("picture_id");
                        String picUrl = jsonObject.getString("picture_url");
                        int postion = findPosition(picId);
                        if (postion == -1) {
                            // refreshed away or removed meanwhile: unlocked, with no row to mark
                            ToastUtils.show(getActivity(), "解锁成功");
                            break;
                        }
                        PicListEntity entity = picList.get(postion);
                        // The row takes the unlocked picture URL from the response and is marked
                        // purchased, so later taps open the picture instead of showing the dialog
                        // again.
                        entity.picture.picture_url = picUrl;
                        entity.is_purchase = true;
                        adapter.notifyItemChanged(postion);
                        ToastUtils.show(getActivity(), "解锁成功");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("gender", HeydoApplication.instance.getUserInfo().getUser().isMan() ? "male" : "female");
                        // The analytics event records the viewer's gender and the price of the
                        // unlocked picture.
                        map.put("pic_price", String.valueOf(entity.picture.price));
                        MobclickAgent.onEvent(getActivity(), "PayforUnlockedPic", map);
                    } else {

                        int errCode = jsonObject.getInt("error_code");
                        if (errCode == 10001) {
                            ToastUtils.show(getActivity(), "您已解锁过该图片");
                        } else if (errCode == 10002) {
                            // Error 10002 shows the tips_lack_of_money string resource.
                            ToastUtils.show(getActivity(), getString(R.string.tips_lack_of_money));
                        }
                    }
                } catch (JSONException e) {
                    Logger.e(logTag, "purchase picture fail " + e.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Linear search that returns the index of the first row whose picture id equals picId, or -1
     * when none does. picId must be non-null because equals is called on it.
     */
    private int findPosition(String picId) {
        int postion = -1;
        for (int i = 0; i < picList.size(); i++) {
            if (picId.equals(picList.get(i).picture.id)) {
                postion = i;
                break;
            }
        }
        return postion;
    }

    @Override
    public void onRequestFailed(int type, FProtocol.NetDataProtocol.ResponseStatus status, String errorMsg) {
        super.onRequestFailed(type, status, errorMsg);

        switch (type) {
            case MSG_LOAD_FIRST:
                // A failed first load empties the list and shows the placeholder, the same as an
                // empty page. A failed next page only stops the spinner and keeps the rows already
                // loaded. Like, unlike and purchase failures get no handling here beyond the base
                // class.
                showEmptyView();
                isLoading = false;
                recyclerView.refreshComplete();
                adapter.clear();
                adapter.notifyDataSetChanged();
                break;
            case MSG_LOAD_NEXT:
                recyclerView.refreshComplete();
                break;
            default:
                break;
        }
    }

    private void showUnlockDialog(int price) {
        // The dialog is built once and reused. Only the message changes per call, filled with the
        // price through the str_unlock_cost format.
        if (unlockDialog == null) {
            unlockDialog = new CommonDialog(getActivity());
            unlockDialog.setTitle(getString(R.string.str_unlock_picture)).setSubMessage(null).setPositiveButton(getString(R.string.str_unlock), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestUnlock(pendingPictureId);
                }
            }).setNegativeButton(getString(R.string.str_cancel), null);
        }
        unlockDialog.setMessage(getString(R.string.str_unlock_cost, price)).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemChildClick(View view, int i) {
        Logger.e("jdoe", "position is " + i);
        // Negative positions and positions past the item count return early before any row lookup.
        if (i < 0 || i > adapter.getItemCount())
            return;

        switch (view.getId()) {
            case R.id.user_head:
                IntentUtils.openUserPage(getActivity(), adapter.getItem(i).user.get_uid());
                break;
            case R.id.iv_pic:
                pendingPictureId = picList.get(i).picture.id;
                // A picture is treated as locked when it is not purchased, has a non-zero price
                // and belongs to someone other than the viewer. Locked pictures open the unlock
                // dialog; all others open the viewer.
                if (!picList.get(i).is_purchase && picList.get(i).picture.price != 0
                        && !picList.get(i).user.get_uid().equals
                        (HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
                    showUnlockDialog(picList.get(i).picture.price);
                } else {
                    IntentUtils.openPicture(getActivity(), picList.get(i).picture.id, picList.get(i).user,
                            picList.get(i).picture.picture_url);
                    // The view count is raised locally and the row redrawn; this method sends no
                    // request for it.
                    picList.get(i).picture.view_count++;
                    adapter.notifyItemChanged(i);
                }
                break;
            case R.id.num_like:
                // Liking and the buyers list are only offered on pictures that are purchased or
                // free. The like request flips the current state, and the row changes only when
                // the server's reply arrives in onRequestSuccess.
                if (picList.get(i).is_purchase || picList.get(i).picture.price == 0) {
                    MobclickAgent.onEvent(getActivity(), "LIkedInPicListPage");
                    requestLike(picList.get(i).picture.id, !picList.get(i).is_like);
                }
                break;
            case R.id.num_unlock:
                if (picList.get(i).is_purchase || picList.get(i).picture.price == 0)
                    IntentUtils.openPictureBuyers(getActivity(), picList.get(i).picture.id);
                break;
        }
    }

    private void requestLike(String picId, boolean isLike) {
        long timestamp = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, picId);
        String sign = SignUtils.sign(isLike ? ApiUrls.LIKE_PICTURE : ApiUrls.UNLIKE_PICTURE,
                params, String.valueOf(timestamp));
        newRequest().url(sign).requestCode(isLike ? MSG_LIKE : MSG_UNLIKE).build().execute();
    }

    private void showEmptyView() {
        if (emptyView == null) {
            // The ViewStub is inflated on first use and the inflated view is kept. getView() must
            // not be null here, so this depends on the fragment still having its view when a
            // result arrives.
            ViewStub viewStub = (ViewStub) getView().findViewById(R.id.empty_layout);
            viewStub.inflate();
            emptyView = getView().findViewById(R.id.empty_view);
            // Personal lists push the placeholder down by 53dp.
            if (isPersonal)
                emptyView.setPadding(0, VersionUtil.dip2px(getActivity(), 53.0f), 0, 0);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void update(Observable o, Object data) {
        Logger.e("jdoe", "notified");
        // A null notification reloads page 1; a String is a picture id whose row is removed; any
        // other payload is read as a Bundle carrying "pic_id" and "pic_change_type".
        if (data == null)
            requestPicList(false);
        else if (data instanceof String) {
            String picId = (String) data;
            int pos = findPosition(picId);
            if (pos != -1) {
                // findPosition is run a second time, but it returns the same index as pos because
                // nothing changes the list in between.
                picList.remove(findPosition(picId));
                adapter.notifyItemRemoved(pos);
            }
        } else {
            Bundle bundle = (Bundle) data;
            int pos = findPosition(bundle.getString("pic_id"));
            if (pos != -1) {
                switch (bundle.getInt("pic_change_type")) {
                    // Change type 0 copies the like flag and like count from another screen into
                    // the matching row; other types are ignored.
                    case 0:
                        picList.get(pos).is_like = bundle.getBoolean("is_pic_like");
                        picList.get(pos).picture.like_count = bundle.getInt("pic_like_count");
                        adapter.notifyItemChanged(pos);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isPersonal || HeydoApplication.instance.getUserInfo().getUser().get_uid().equals(userId))
            PicListObservable.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PicListPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PicListPage");
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Analytics page tracking follows visibility: hiding ends the page and showing starts it,
        // alongside the start and end calls made in onResume and onPause.
        if (hidden) {
            Logger.e("jdoe", "audioList hide");
            MobclickAgent.onPageEnd("PicListPage");
        } else {
            Logger.e("jdoe", "audioList show");
            MobclickAgent.onPageStart("PicListPage");
        }
    }
}
