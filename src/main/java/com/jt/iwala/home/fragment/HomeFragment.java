/*
 * Shows a three-column grid of users on the home tab, with an optional banner header,
 * pull-to-refresh, page-by-page loading and a sex filter popup. loadData builds a signed request,
 * and its request code (INIT or LOAD_MORE) decides in onRequestSuccess and onRequestFailed whether
 * the list is rebuilt from page one or appended to. HomeAdapter is handed userList, and the
 * fragment reads that list back when a cell is tapped. The adapter inserts a banner header at
 * position 0 and shifts user positions by one while banners are set. Cell and header clicks come
 * back to the fragment through onItemClick, and most actions first require a phone-bound login.
 */
package com.jt.iwala.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.VersionUtil;
import com.f1llib.view.refresh.OnNextPageListener;
import com.f1llib.view.refresh.RefreshRecyclerView;
import com.f1llib.view.rfview.adapter.BaseRecyclerAdapter;
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.Banner;
import com.jt.iwala.home.entity.HomeUserEntity;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the title bar buttons and as the OnItemClickListener for every
 * view holder the adapter creates.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, OnItemClickListener {

    /**
     * Kept across onCreateView calls, so the inflated layout, the adapter and the loaded list are
     * built only once per fragment instance.
     */
    private View rootView;
    private RefreshRecyclerView recyclerView;
    private HomeAdapter adapter;
    /**
     * This list instance is passed to HomeAdapter and read back in onItemClick to find the tapped
     * user.
     */
    private List<HomeUserEntity> userList;
    private GridLayoutManager layoutManager;
    /**
     * Request codes passed to newRequest: INIT replaces the list with page one, and LOAD_MORE
     * appends the next page.
     */
    private final int INIT = 1;
    private final int LOAD_MORE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call builds the view; later calls return the cached rootView with its
        // current data.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.layout_home_fragment_iwala,null);
            // 标题栏
            initTitleBar(rootView);

            /** 初始化列表 */
            recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.home_recycleview);
            userList = new ArrayList<HomeUserEntity>();
            adapter = new HomeAdapter(userList);
            // Three spans per row; a span-size lookup set after the first load lets the banner
            // header fill all three.
            layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // Pull-to-refresh reloads from page one with the current sex filter.
            recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData(false);
                }
            });
            // Asks for the page after the adapter's current page.
            recyclerView.setOnNextPageListener(new OnNextPageListener() {
                @Override
                public void onNextPage() {
                    loadData(true);
                }
            });
        }
        return rootView;
    }
    /**
     * Anchor for the filter popup, so initTitleBar must run before showFilterPopup.
     */
    private ImageView button;
    private void initTitleBar(View root){
        TextView title = (TextView)root.findViewById(R.id.center_text);
        title.setText(R.string.str_home);
        button = (ImageView)root.findViewById(R.id.right_button);
        button.setImageResource(R.drawable.shaixuan_bai);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);
        // The view with id img_back_btn is given a search icon here, and onClick handles it as the
        // search button.
        ImageView searchButton = (ImageView)root.findViewById(R.id.img_back_btn);
        searchButton.setImageResource(R.drawable.sousuo_bai);
        searchButton.setOnClickListener(this);
        searchButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back_btn:
                // Search needs a phone-bound login; without one the login screen opens and the
                // search is skipped.
                if (!UserPhoneManager.getInstance().hasPhone()) {
                    UserPhoneManager.getInstance().openLogin(getActivity());
                    break;
                }
                IntentUtils.openSearch(getActivity());
                break;
            case R.id.right_button:
                showFilterPopup();
                break;
        }
    }

    /**
     * Built on first use and then reused, so the filter adapter and its highlighted row persist
     * between openings.
     */
    private PopupWindow filterPopup;
    private void showFilterPopup(){
        if (filterPopup == null) {

            ListView lv = (ListView) View.inflate(getActivity(),
                    R.layout.layout_home_popup, null);
            // Row positions 0, 1 and 2 become the sexFilter value sent as the SEX parameter;
            // tapping the third row sends 2.
            String[] texts = { getString(R.string.str_all),
                    getString(R.string.sex_man), getString(R.string.sex_woman) };
            final FilterAdapter filterAdapter = new FilterAdapter(getActivity(), Arrays.asList(texts));
            lv.setAdapter(filterAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The popup stays open here; it closes when the first page for the new filter
                    // arrives in onRequestSuccess.
                    sexFilter = position;
                    loadData(false);
                    filterAdapter.setSelectedIndex(position);
                    filterAdapter.notifyDataSetChanged();
                }
            });
            filterPopup = new PopupWindow(lv, VersionUtil.dip2px(
                    getActivity(), 132), ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setOutsideTouchable(true);
            filterPopup.setFocusable(true);
            filterPopup.setTouchable(true);
            // Setting a background drawable lets setOutsideTouchable close the popup on outside
            // touches on older platform versions.
            filterPopup.setBackgroundDrawable(new BitmapDrawable());
            filterPopup.update();
        }
        // Opens below the filter button each time, whether the popup was just built or reused.
        filterPopup.showAsDropDown(button);
    }

    private void dismissFilterPopup(){
        if(filterPopup!=null){
            filterPopup.dismiss();
        }
    }

    private View emptyView;
    /**
     * Set once the user closes the banner header and never cleared, so later refreshes do not
     * bring the header back.
     */
    private boolean bannerClosed;
    /**
     * Sent as the page size and used to find the last page: a page with fewer than 18 users turns
     * load-more off.
     */
    private static final int PAGE_SIZE = 18;
    /**
     * Holds 0, 1 or 2, matching the popup row last tapped. It stays 0 until a row is chosen.
     */
    private int sexFilter = 0;

    @Override
    public void onRequestSuccess(int reqId, String result) {
        super.onRequestSuccess(reqId, result);
        switch (reqId){
            case INIT:
                // Closes the filter popup in case a filter choice started this reload.
                dismissFilterPopup();
                List<HomeUserEntity> tmpUsers = ResponseParser.parseHomeUsers(result);
                ArrayList<Banner> banners = ResponseParser.parseBanners(result);
                // 刷新结束
                recyclerView.refreshComplete();
                // clear also sets banners to null, so the banners must be set again below before
                // the adapter counts its items.
                adapter.clear();
                // While the header is shown, adapter position 0 is the header and takes all three
                // spans, and every other cell takes one.
                if (banners != null && !banners.isEmpty() && !bannerClosed) {
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (position == 0) {
                                return 3;
                            } else {
                                return 1;
                            }
                        }
                    });
                }
                // After the header is closed, banners stay null and item positions map straight to
                // data indexes.
                if(!bannerClosed) {
                    adapter.setBanners(banners);
                }
                // A null or empty first page still notifies the adapter, so the cleared list and
                // any banner header are redrawn before the empty view appears.
                if (tmpUsers == null || tmpUsers.size() == 0) {
                    recyclerView.setLoadMoreEnable(false);
                    adapter.notifyDataSetChanged();
                    showEmptyView();
                    return;
                }
                hideEmptyView();
                adapter.addData(tmpUsers);
                // A full page means more may follow: 18 users enables load-more, while 12 disables
                // it.
                if (tmpUsers.size() < PAGE_SIZE) {
                    recyclerView.setLoadMoreEnable(false);
                }else{
                    recyclerView.setLoadMoreEnable(true);
                    return;
                }
                break;
            case LOAD_MORE:
                // Next-page results are appended; a null or empty result adds nothing.
                List<HomeUserEntity> users = ResponseParser.parseHomeUsers(result);
                recyclerView.refreshComplete();
                if (users != null && users.size() > 0) {
                    adapter.addData(users);
                }
                // A full page of 18 keeps load-more on, while 0 to 17 users, or a null result,
                // turns it off.
                if( users==null || users.size() <PAGE_SIZE){//以最后一页判断
                    recyclerView.setLoadMoreEnable(false);
                    return;
                }
                recyclerView.setLoadMoreEnable(true);
                break;
        }
    }

    @Override
    public void onRequestFailed(int reqId, FProtocol.NetDataProtocol.ResponseStatus status, String error) {
        super.onRequestFailed(reqId, status, error);
        switch (reqId) {
            // A first-page failure empties the list and shows the empty view. A next-page failure
            // only ends the loading state, so that the next scroll asks again.
            case INIT:
                recyclerView.refreshComplete();
                adapter.clear();
                adapter.notifyDataSetChanged();
                showEmptyView();
                break;
            case LOAD_MORE:
                recyclerView.refreshComplete();
                break;
        }
    }

    /**
     * The empty layout is a ViewStub inflated the first time it is needed; after that the inflated
     * view is only shown or hidden. It calls getView(), so it must run while the fragment's view
     * exists.
     */
    private void showEmptyView(){
        if(emptyView == null){
            ViewStub stub = (ViewStub)getView().findViewById(R.id.empty_layout);
            stub.inflate();
            emptyView = getView().findViewById(R.id.empty_view);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView(){
        if(emptyView!=null){
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The first load happens here, after onCreateView has created the recycler view and adapter
     * that loadData and its callbacks use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData(false);
    }

    private void loadData(boolean loadMore){
        // Estimates the current server time in seconds: the server timestamp plus the seconds
        // elapsed since the last launch time, e.g. 1000 + (5030 - 5000) = 1030.
        String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis()/1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        // A refresh always asks for page 1, while loading more asks for the adapter's current page
        // plus one; with current page 2 it sends "3".
        params.put(ParamKeys.PAGE, loadMore ? String.valueOf(adapter.getCurrentPage()+1) : "1");
        params.put(ParamKeys.PAGE_SIZE, String.valueOf(PAGE_SIZE));
        params.put(ParamKeys.SEX, String.valueOf(sexFilter));
        // Every query parameter must be in params before this call, because the signature is computed
        // over params and ts.
        String url = SignUtils.sign(ApiUrls.HOME_USER_LIST, params, ts);
        newRequest()
        .url(url)
        .requestCode(loadMore ? LOAD_MORE : INIT)
        .build()
        .execute();
    }

    /**
     * Receives clicks routed through BaseViewHolder: the header close button arrives under its own
     * id, and user cells arrive under any other id.
     */
    @Override
    public void onItemClick(View view, int position) {
        switch (view.getId()){
            case R.id.banner_shut:
                // 关闭头部布局
                adapter.setBanners(null);
                bannerClosed = true;
                // Runs after banners were set to null, so the adapter's count already excludes the
                // header when the removal is applied.
                adapter.notifyItemRemoved(0);
                // Replaces the header-aware lookup, so every cell now takes one span.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return 1;
                    }
                });
                // Adds a 3 dp gap above the first row, which no longer has the header above it.
                recyclerView.setPadding(0, VersionUtil.dip2px(getActivity(), 3), 0, 0);
                break;
            default:
                if (!UserPhoneManager.getInstance().hasPhone()) {
                    UserPhoneManager.getInstance().openLogin(getActivity());
                    break;
                }
                // With a header, adapter position 4 is data index 3; without one, the two
                // positions match.
                HomeUserEntity homeUser = userList.get(adapter.toDataPosition(position));
                IntentUtils.startUserDetail(getActivity(),
                        homeUser.user.get_uid());
                break;
        }
    }

    /**
     * Wraps the user list and adds one header row at position 0 whenever banners is non-empty.
     * getItemViewType, getItemCount, onBindViewHolder and both position converters all test
     * banners the same way, so header and data indexes stay in step.
     */
    class HomeAdapter extends BaseRecyclerAdapter<HomeUserEntity, BaseViewHolder> {

        private final int VIEW_TYPE_HEADER = 0;
        private final int VIEW_TYPE_NORMAL = 1;
        /**
         * Null or empty means no header. The fragment sets it after each first-page load, and
         * clear resets it.
         */
        private List<Banner> banners;

        public HomeAdapter(List<HomeUserEntity> dataList) {
            super(dataList);
        }

        @Override
        public int getItemViewType(int position) {
            if (banners == null || banners.size() == 0) {
                return VIEW_TYPE_NORMAL;
            }
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // Adds one row for the header, so 18 users plus banners gives 19 items.
            if (banners != null && banners.size() != 0) {
                return super.getItemCount() + 1;
            } else {
                return super.getItemCount();
            }
        }

        /**
         * Width of one square cell: the screen width minus two 3 dp gutters, split three ways. At
         * 1080 px and density 3 this is (1080 - 18) / 3 = 354 px.
         */
        private int itemWidth = (VersionUtil.getScreenWidth(getActivity())
                - VersionUtil.dip2px(getActivity(), 3 * 2)) / 3;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            BaseViewHolder holder;
            if (viewType == VIEW_TYPE_HEADER) {
                View view = View
                        .inflate(getActivity(),
                                R.layout.layout_audio_list_header_layout, null);
                holder = new BaseViewHolder(view);
                // Both view types report their clicks to the fragment's onItemClick.
                holder.setOnItemClickListener(HomeFragment.this);

            } else {
                View view = View.inflate(getActivity(),
                        R.layout.layout_home_user_item, null);
                holder = new BaseViewHolder(view);
                holder.setOnItemClickListener(HomeFragment.this);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {// header
                SliderLayout sliderLayout = (SliderLayout) holder
                        .getView(R.id.slider);
                SimpleDraweeView headerImage = (SimpleDraweeView) holder
                        .getView(R.id.header_image);
                View v = holder.getView(R.id.root_view);

                View closeBt = holder
                        .getView(R.id.banner_shut);
                // Routes the close button through the holder, so onItemClick sees the banner_shut
                // id.
                closeBt.setOnClickListener(holder);

                // The header height keeps a 240:750 ratio to the screen width plus 10 dp; a 1080
                // px screen gives 345 px before the 10 dp. A zero result falls back to a fixed
                // 260.
                int height = VersionUtil.getScreenWidth(getActivity()) *240 /750;
                v.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height == 0 ? 260 : height + VersionUtil
                                .dip2px(getActivity(), 10)));
                // A single banner is shown as a still image, while two or more go into the
                // auto-scrolling slider.
                if (banners.size() == 1) {
                    headerImage.setVisibility(View.VISIBLE);
                    sliderLayout.setVisibility(View.GONE);
                    Uri uri = Uri.parse(banners.get(0).getImage());
                    headerImage.setImageURI(uri);
                    headerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Banner taps also require a phone-bound login first.
                            if (!UserPhoneManager.getInstance().hasPhone()) {
                                UserPhoneManager.getInstance().openLogin(getActivity());
                                return;
                            }
                            // advType chooses the action: 0 opens advInfo as a web page, 1 sends
                            // advInfo as an ACTION_VIEW URI, 3 opens the user whose id is advInfo,
                            // and 4 opens the advert page. Any other value does nothing.
                            switch (banners.get(0).getAdvType()) {
                                case 0:
                                    IntentUtils.openWebPage(getActivity(), banners.get(0).getAdvInfo(), "");
                                    break;
                                case 1:
                                    if (!TextUtils.isEmpty(banners.get(0).getAdvInfo())) {
                                        Uri uri = Uri.parse(banners.get(0).getAdvInfo());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                    break;
                                case 3:
                                    if (!TextUtils.isEmpty(banners.get(0).getAdvInfo())) {
                                        IntentUtils.startUserDetail(getActivity(), banners.get(0).getAdvInfo());
                                    }
                                    break;
                                case 4:
                                    IntentUtils.startAdvertPage(getActivity(), false);
                                    break;
                            }
                        }
                    });
                } else {
                    headerImage.setVisibility(View.GONE);
                    sliderLayout.setVisibility(View.VISIBLE);
                    // Old slides are removed first, so rebinding the header does not add
                    // duplicates.
                    sliderLayout.removeAllSliders();
                    for (final Banner banner : banners) {
                        com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getActivity());
                        textSliderView
                                .image(banner.getImage())
                                .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {

                                    @Override
                                    public void onSliderClick(BaseSliderView slider) {
                                        if (!UserPhoneManager.getInstance().hasPhone()) {
                                            UserPhoneManager.getInstance().openLogin(getActivity());
                                            return;
                                        }
                                        // Same actions as the single-banner case, except that the
                                        // web page also gets the banner title.
                                        switch (banner.getAdvType()) {
                                            case 0:
                                                IntentUtils.openWebPage(getActivity(), banner.getAdvInfo(), banner.getTitle());
                                                break;
                                            case 1:
                                                if (!TextUtils.isEmpty(banner.getAdvInfo())) {
                                                    Uri uri = Uri.parse(banner.getAdvInfo());
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(intent);
                                                }
                                                break;
                                            case 3:
                                                if (!TextUtils.isEmpty(banner.getAdvInfo())) {
                                                    IntentUtils.startUserDetail(getActivity(), banner.getAdvInfo());
                                                }
                                                break;
                                            case 4:
                                                IntentUtils.startAdvertPage(getActivity(), false);
                                                break;
                                        }
                                    }
                                });
                        sliderLayout.addSlider(textSliderView);
                    }
                    sliderLayout
                            .setPresetTransformer(SliderLayout.Transformer.Default);
                    sliderLayout
                            .setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                    // Slides advance every 4000 ms.
                    sliderLayout.setDuration(4000);
                }
            } else {
                // Steps past the header so that position indexes the user list.
                if (banners != null && banners.size() != 0) {
                    position = position - 1;
                }
                HomeUserEntity entry = getItem(position);

                SimpleDraweeView headImage = (SimpleDraweeView) holder.getView(R.id.home_user_head_image);
                TextView nameView = (TextView) holder.getView(R.id.home_user_name);
                View root = holder.getView(R.id.root_view);
                View bottom = holder.getView(R.id.home_user_bottom_view);
                // Layout params are cached in each view's tag, so a recycled holder reuses them
                // instead of building new ones on every bind.
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) headImage.getTag();
                RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) bottom.getTag();
                View ableCall = holder.getView(R.id.icon_able_call);
                if (param == null) {
                    param = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                    param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    headImage.setTag(param);
                }
                if (bottomParam == null) {
                    bottomParam = new RelativeLayout.LayoutParams(itemWidth, VersionUtil.dip2px(getActivity(), 20));
                    bottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bottomParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    bottom.setTag(bottomParam);
                }
                headImage.setLayoutParams(param);
                bottom.setLayoutParams(bottomParam);
                // Pads each cell by its column to form 3 dp gutters: column 0 gets right padding,
                // column 2 gets left padding, and every cell gets top padding. Data index 4 falls
                // in column 1 and gets only the top gap. Because the header fills a whole row, the
                // data index alone gives the column.
                switch (position % 3) {
                    case 0:
                        root.setPadding(0, VersionUtil.dip2px(getActivity(), 3), VersionUtil.dip2px(getActivity(), 3), 0);
                        break;
                    case 1:
                        root.setPadding(0, VersionUtil.dip2px(getActivity(), 3), 0, 0);
                        break;
                    case 2:
                        root.setPadding(VersionUtil.dip2px(getActivity(), 3), VersionUtil.dip2px(getActivity(), 3), 0, 0);
                        break;
                }
                // Decodes the poster at cell size rather than at full resolution.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(entry.user.getPoster())).setResizeOptions(new ResizeOptions(itemWidth, itemWidth)).build();
                // Passing the old controller lets Fresco reuse it when the holder is recycled.
                PipelineDraweeControllerBuilder
                        controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(headImage.getController());

                controller.setControllerListener(new BaseControllerListener<ImageInfo>());
                AbstractDraweeController dController = controller.build();
                headImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                headImage.setController(dController);
                // Names longer than 6 characters are cut to their first 5 plus "...", so a
                // 7-character name shows 5 characters; a name of exactly 6 shows in full.
                if(entry.user.getNickname()!= null && entry.user.getNickname().length() >6) {
                    nameView.setText(entry.user.getNickname().substring(0,5) + "...");
                }else {
                    nameView.setText(entry.user.getNickname());
                }
                int sexDrawable = entry.user.isMan() ? R.drawable.nan_3x : R.drawable.nv_3x;
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexDrawable, 0);

                // Head image taps go through the holder to onItemClick, which opens this user's
                // detail page.
                headImage.setOnClickListener(holder);
                //是否可以在线聊天

                if (entry.audio_status == 1) {
                    ableCall.setVisibility(View.VISIBLE);
                } else {
                    ableCall.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Also drops the banners, so the header stays hidden until setBanners is called again.
         */
        @Override
        public void clear() {
            super.clear();
            banners = null;
        }

        public void setBanners(List<Banner> banners) {
            this.banners = banners;
        }

        public int toDataPosition(int position) {
            if (banners != null && banners.size() != 0) {
                return position - 1;
            }
            return position;
        }

        /**
         * Inverse of toDataPosition: data index 3 becomes adapter position 4 when a header is
         * shown.
         */
        public int toAdapterPosition(int position) {
            if (banners != null && banners.size() != 0) {
                return position + 1;
            }
            return position;
        }
    }
    /**
     * Adapter for the filter popup rows; it highlights the row at selectedIndex.
     */
    class FilterAdapter extends BaseListAdapter<String> {
        public FilterAdapter(Context context, List<String> data) {
            super(context, data);
        }

        /**
         * Starts at 0 to match the default sexFilter.
         */
        int selectedIndex = 0;

        @Override
        protected int getItemLayoutId(int position) {
            return R.layout.layout_home_pop_item;
        }

        @Override
        protected void bindView(View view, int position) {
            TextView tv = (TextView) ViewHolder.get(view, R.id.text);
            tv.setText(getItem(position));
            // The selected row gets the selected background and one ARGB text color, and every
            // other row gets the plain background and a second color.
            if (position == selectedIndex) {
                tv.setBackgroundResource(R.drawable.home_pop_item_back_ground_selected);
                tv.setTextColor(0xFFE72A2E);
            } else {
                tv.setBackgroundResource(R.drawable.home_pop_item_back_ground);
                tv.setTextColor(0xFF686868);
            }
        }

        /**
         * The caller must call notifyDataSetChanged afterwards for the highlight to move.
         */
        public void setSelectedIndex(int pos){
            selectedIndex = pos;
        }
    }
}
