/*
 * Shows a paged list of voice-call hosts, with an optional banner header for users who have a
 * phone bound, and handles calling, previewing and opening hosts. loadAudioList sends a signed
 * request whose request code says whether it is a refresh or a next page. onRequestSuccess and
 * onRequestFailed then update the adapter and the refresh and load-more state for that code.
 * audioOrders is the list handed to AudioOrderAdapter, and click handlers read it by data
 * position. The adapter's banner list shifts every row down by one adapter position, so clicks and
 * playback go through toDataPosition and toAdapterPosition.
 */
package com.jt.iwala.find.audio.ui;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.view.refresh.OnNextPageListener;
import com.f1llib.view.refresh.RefreshRecyclerView;
import com.f1llib.view.rfview.adapter.BaseRecyclerAdapter;
import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.f1llib.view.rfview.adapter.OnItemChildClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.Banner;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.personal.ThemeColors;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AudioListFragment extends BaseFragment  implements OnItemChildClickListener {


    /**
     * Request codes that route the shared network callbacks: 1 replaces the list, and 2 appends to
     * it.
     */
    private static final int REQUEST_REFRESH = 1;

    private static final int REQUEST_LOAD_MORE = 2;

    private RefreshRecyclerView recyclerView;

    private AudioOrderAdapter adapter;

    private List<AudioOrderEntity> audioOrders;

    public AudioHelper audioHelper;

    private LinearLayout headerView;

    private View emptyView;

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null second argument is passed to AudioHelper. callUser is later invoked on this
        // helper from the call button.
        audioHelper = new AudioHelper(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.audio_list_fragment, null);
        if (headerView == null) {
            headerView = new LinearLayout(getActivity());

            // Header height keeps a 240:750 ratio to screen width, with integer division. For
            // example, 240 * 1080 / 750 = 345 px. A zero result falls back to 260.
            int height = 240 * VersionUtil.getScreenWidth(getActivity())/750;
            height = height == 0 ? 260 : height;
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
            headerView.setLayoutParams(layoutParams);
        }
        initRecyclerView(rootView);
        return rootView;
    }

    private void initRecyclerView(View rootView) {
       recyclerView = (RefreshRecyclerView)rootView.findViewById(R.id.audio_recycler_view);
        // A new empty list and adapter are made each time the view is created. The adapter starts
        // with no banners until the first refresh succeeds.
        audioOrders = new ArrayList<>();
        adapter = new AudioOrderAdapter(audioOrders,null);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        recyclerView.setRefreshEnable(true);
        recyclerView.setLoadMoreEnable(true);

        // Reaching the list end asks for the next page. A pull-to-refresh asks for page 1 again.
        recyclerView.setOnNextPageListener(new OnNextPageListener() {
            @Override
            public void onNextPage() {
                loadAudioList(true);
            }
        });
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAudioList(false);
            }
        });
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after the view exists, because showEmptyView looks up views
        // through getView().
        loadAudioList(false);
        MobclickAgent.onPageStart("AudioListPage");
    }

    @Override
    public void onRequestSuccess(int requestCode, String data) {
        super.onRequestSuccess(requestCode, data);
        switch (requestCode) {
            case REQUEST_REFRESH:
                // The refresh response carries both the orders and the banners, parsed from the
                // same data string.
                List<AudioOrderEntity> orders = ResponseParser.parseAudioOrders(data);
                ArrayList<Banner>  banners = ResponseParser.parseBanners(data);
                recyclerView.refreshComplete();
                // clear also drops the banners, so they must be set again after it. Logged-out
                // users therefore never get a banner header.
                adapter.clear();
                if(UserPhoneManager.getInstance().hasPhone()) {
                    adapter.setBanners(banners);
                }
                // An empty first page disables paging and shows the empty view. Any banners still
                // stay in the list above it.
                if(orders == null || orders.size() == 0) {
                    recyclerView.setLoadMoreEnable(false);
                    showEmptyView();
                } else{
                    hideEmptyView();
                    adapter.addData(orders);
                    // A first page with fewer than 10 orders is taken as the last page, so
                    // load-more is turned off.
                    if(orders.size() < 10) {
                        recyclerView.setLoadMoreEnable(false);
                    } else{
                        recyclerView.setLoadMoreEnable(true);
                    }
                }
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case REQUEST_LOAD_MORE:
                // Load-more failures and empty pages leave the current rows as they are and only
                // stop the footer.
                List<AudioOrderEntity> newOrders = ResponseParser.parseAudioOrders(data);
                recyclerView.refreshComplete();
                if(newOrders == null || newOrders.size() == 0 ) {
                    recyclerView.setLoadMoreEnable(false);
                } else{
                    // Drops orders whose user uid already appears in the loaded list. Duplicates
                    // within the same new page are kept, because only audioOrders is checked.
                    // Load-more is re-enabled even when every order was filtered out.
                    List<AudioOrderEntity> newUsersOrders = new ArrayList<>();
                    for(AudioOrderEntity order:newOrders){
                        if(!isSameUser(audioOrders, order)){
                            newUsersOrders.add(order);
                        }
                    }
                    adapter.addData(newUsersOrders);
                    recyclerView.setLoadMoreEnable(true);
                }
                break;
        }
    }

    /**
     * Linear scan by uid over all loaded orders. Both the stored order and the incoming order must
     * have a non-null user.
     */
    private boolean isSameUser(List<AudioOrderEntity> orders, AudioOrderEntity entity){
        for(AudioOrderEntity order:orders){
            if(order.user.get_uid().equals(entity.user.get_uid())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status, String desc) {
        super.onRequestFailed(requestId, status, desc);
        switch (requestId) {
            // A failed refresh empties the rows and also drops the banners through clear. The
            // empty view is shown instead.
            case REQUEST_REFRESH:
                showEmptyView();
                recyclerView.refreshComplete();
                adapter.clear();
                adapter.notifyDataSetChanged();
                break;
            case REQUEST_LOAD_MORE:
                recyclerView.refreshComplete();
                break;
        }
    }

    private void loadAudioList(boolean loadMore) {
        // Signing time is the current epoch seconds minus getLastLaunchTime, plus
        // getServerTimestamp. For example, with values 1000, 900 and 5000, the result is 5100.
        long serverTime = (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        // A refresh always asks for page 1. Load-more asks for the adapter's current page plus
        // one. Each request asks for 20 items.
        params.put(Constants.ParamKeys.PAGE, loadMore ? String.valueOf(adapter.getCurrentPage() + 1) : "1");
        params.put(Constants.ParamKeys.PAGE_SIZE, "20");
        // The last loaded order's time_stamp is sent whenever the list is non-empty. This includes
        // a refresh, because the old rows are only cleared once its response arrives.
        if(audioOrders != null && audioOrders.size() != 0) {
            params.put(Constants.ParamKeys.TIME_STAMP, String.valueOf(audioOrders.get(audioOrders.size() - 1).time_stamp));
        }
        // The params and time are turned into the final URL by SignUtils.sign. The request code
        // chosen here decides which branch of onRequestSuccess or onRequestFailed handles the
        // reply.
        String url = SignUtils.sign(Constants.ApiUrls.AUDIO_LIST, params, String.valueOf(serverTime));
        newRequest().url(url).requestCode(loadMore ? REQUEST_LOAD_MORE : REQUEST_REFRESH).build().execute();

    }

    @Override
    public void onItemChildClick(View view, int pos) {
        // Converts the holder's adapter position to an index into audioOrders. For example, with
        // banners showing, adapter position 3 becomes data index 2.
        final int position = adapter.toDataPosition(pos);
        switch (view.getId()) {
            case R.id.button_container:
                if (!UserPhoneManager.getInstance().hasPhone()) {
                    UserPhoneManager.getInstance().openLogin(getActivity());
                } else {
                    // A user without a phone is sent to login first. Calling one's own uid is
                    // rejected with a toast before any room status is checked.
                    if (audioOrders.get(position).user.get_uid().equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
                        ToastUtils.show(getActivity(), "不能打给自己");
                        break;
                    }

                    // Room status 2 or 3 shows the in-call toast, and status 4 shows the offline
                    // toast. Any other status goes on to the balance check.
                    if (audioOrders.get(position).audioroom.status == 2 || audioOrders.get(position).audioroom.status == 3) {
                        ToastUtils.show(getActivity(), "对方正在通话中");
                    } else if (audioOrders.get(position).audioroom.status == 4) {
                        ToastUtils.show(getActivity(), "对方已离线");
                    } else {

                        // The call is allowed when the diamond balance equals the price. Only a
                        // strictly smaller balance is refused.
                        if (HeydoApplication.instance.getUserInfo().getUser().getDiamond() < audioOrders.get(position).audioroom.now_price) {
                            ToastUtils.show(getActivity(), getString(R.string.tips_lack_of_money));
                        } else {
                            // Starts the call with the room id and host uid. The price is then
                            // logged as an analytics event.
                            audioHelper.callUser(audioOrders.get(position).audioroom.id, audioOrders.get(position).user.get_uid());
                            HashMap<String, String> map = new HashMap<>();
                            map.put("chat_price", String.valueOf(audioOrders.get(position).audioroom.now_price));
                            MobclickAgent.onEvent(getActivity(), "DialFromAudioListPage", map);
                        }
                    }
                }
                break;
            case R.id.button_play_record:
                // Tapping the row that is already playing stops it and clears the selection.
                // selectedPosition holds a data index, not an adapter position.
                if (adapter.selectedPosition == position) {
                    adapter.selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                    AudioMediaUtils.stopPlaying();
                } else {
                    // Another row was playing. It is stopped and redrawn with the idle icon before
                    // the new clip starts.
                    if (adapter.selectedPosition != -1) {//说明当前在播放别的语音
                        AudioMediaUtils.stopPlaying();
                        adapter.notifyItemChanged(adapter.toAdapterPosition(adapter.selectedPosition));
                    }
                    // Completion is reported to playerCompletionListener, which resets the play
                    // icons when the clip ends.
                    AudioMediaUtils.playUrl(getActivity(), audioOrders.get(position).userroom.listen_url, playerCompletionListener, null);
                    adapter.selectedPosition = position;
                }
                // Redraws the tapped row so its play button matches the new selection. The data
                // index is converted back to an adapter position.
                adapter.notifyItemChanged(adapter.toAdapterPosition(position));
                break;
            // Any other child click, which is the row's root view, opens the host's user page, or
            // login for users without a phone.
            default:
                if (!UserPhoneManager.getInstance().hasPhone()) {
                    UserPhoneManager.getInstance().openLogin(getActivity());
                } else {
                    IntentUtils.openUserPage(getActivity(), audioOrders.get(position).user.get_uid());
                }
                break;

        }
    }

    /**
     * The ViewStub is inflated only once, and the resulting view is cached in emptyView. After
     * inflation the stub id no longer resolves, so later calls must reuse the cache.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            ViewStub stub = (ViewStub) getView().findViewById(R.id.empty_layout);
            stub.inflate();
            emptyView = getView().findViewById(R.id.empty_view);

        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        if(emptyView != null){
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Row adapter that puts a banner header at adapter position 0 whenever the banner list is
     * non-empty. Rows of view type 1 bind orders from the shared list.
     */
    class AudioOrderAdapter extends BaseRecyclerAdapter {

        /**
         * Data index of the clip now playing. The value -1 means none is playing.
         */
        private int selectedPosition = -1;

        private List<Banner> banners;
        public AudioOrderAdapter(List<AudioOrderEntity> data, List<Banner> banners) {
            super(data);
            this.banners = banners;
        }

        /**
         * View type 0 is the banner header, which appears only at position 0 and only with banners
         * present. Every other position is type 1, an order row.
         */
        @Override
        public int getItemViewType(int position) {
            if(banners == null || banners.size() == 0){
                return 1;
            }
            if(position == 0){
                return 0;
            }else {
                return 1;
            }
        }

        /**
         * With banners present, the header adds one item. For example, 20 orders become 21 items.
         */
        @Override
        public int getItemCount() {
            if(banners != null && banners.size() != 0){
                return super.getItemCount() + 1;
            }
            return super.getItemCount();

        }

        /**
         * Both view types report child clicks to the fragment. Header clicks, however, are handled
         * by the listeners set in onBindViewHolder.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            BaseViewHolder holder;
            if (i == 1) {
                View visibleView = View.inflate(getActivity(), R.layout.audio_list_adpter, null);
                holder = new BaseViewHolder(visibleView);

                holder.setOnItemChildClickListener(AudioListFragment.this);
            }else{
                View visibleView = View.inflate(getActivity(), R.layout.layout_audio_list_header_layout, null);
                holder = new BaseViewHolder(visibleView);

                holder.setOnItemChildClickListener(AudioListFragment.this);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int pos) {
            int position = pos;
            // The header is bound from the banners field. Type 0 only occurs while that field is
            // non-null and non-empty.
            if(getItemViewType(pos) == 0){
                SliderLayout sliderLayout =  (SliderLayout) holder.getView(R.id.slider);
                SimpleDraweeView headerView = (SimpleDraweeView)holder.getView(R.id.header_image);
                View rootView = holder.getView(R.id.root_view);
                // The same 240:750 height as the fragment header, plus 10 dp. When the height
                // computes to 0, the fallback of 260 is used without the extra 10 dp.
                int height = 240 * VersionUtil.getScreenWidth(getActivity())/750;
                rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height == 0 ? 260 : height + VersionUtil.dip2px(getActivity(), 10.0F)));
                // A single banner is shown as a static image. Two or more banners go into the
                // auto-scrolling slider.
                if(banners.size() == 1){
                    headerView.setVisibility(View.VISIBLE);
                    sliderLayout.setVisibility(View.GONE);
                    headerView.setImageURI(Uri.parse(banners.get(0).getImage()));
                    headerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // advType 0 opens advInfo as a web page. Type 1 sends an ACTION_VIEW
                            // intent for it, and type 3 opens it as a user id. Type 4 opens the
                            // audio list, and other values do nothing.
                            switch (banners.get(0).getAdvType()){
                                case 0:
                                    IntentUtils.openWebPage(getActivity(), banners.get(0).getAdvInfo(), "");
                                    break;
                                case 1:
                                    if (!TextUtils.isEmpty(banners.get(0).getAdvInfo())) {
                                        Uri uri = Uri.parse(banners.get(0).getAdvInfo());
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                    }
                                    break;
                                case 3:
                                    if (!TextUtils.isEmpty(banners.get(0).getAdvInfo())) {
                                        IntentUtils.openUserPage(getActivity(), banners.get(0).getAdvInfo());
                                    }
                                    break;
                                case 4:
                                    IntentUtils.startAudioList(getActivity(), false);
                                    break;
                            }
                        }
                    });
                }else {
                    headerView.setVisibility(View.GONE);
                    sliderLayout.setVisibility(View.VISIBLE);
                   // The old slides are removed first, so rebinding the header does not pile up
                   // duplicate slides.
                   sliderLayout.removeAllSliders();
                    for (final Banner banner : banners) {
                        com.daimajia.slider.library.SliderTypes.DefaultSliderView sliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(getActivity());
                        sliderView
                                .image(banner.getImage())
                                .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                    @Override
                                    public void onSliderClick(BaseSliderView slider) {
                                        switch (banner.getAdvType()) {
                                            case 0:
                                                IntentUtils.openWebPage(getActivity(), banner.getAdvInfo(), "");
                                                break;
                                            case 1:
                                                if (!TextUtils.isEmpty(banner.getAdvInfo())) {
                                                    Uri uri = Uri.parse(banner.getAdvInfo());
                                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(it);
                                                }
                                                break;
                                            case 3:
                                                if (!TextUtils.isEmpty(banner.getAdvInfo())) {
                                                    IntentUtils.openUserPage(getActivity(), banner.getAdvInfo());
                                                }
                                                break;
                                            case 4:
                                                IntentUtils.startAudioList(getActivity(), false);
                                                break;
                                        }
                                    }
                                });

                        sliderLayout.addSlider(sliderView);
                    }
                    sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
                    sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                    // The slider advances every 4000 ms. Each slide's click uses the same advType
                    // dispatch as the single-banner image.
                    sliderLayout.setDuration(4000);

                }

            }else {

                // Shifts past the header so that position becomes the data index. The play-state
                // check below compares it with selectedPosition.
                if(banners != null && banners.size() != 0 ){
                    position--;
                }
                AudioOrderEntity entity = (AudioOrderEntity) getItem(position);
                SimpleDraweeView userHead = (SimpleDraweeView)holder.getView(R.id.user_head);
                TextView userName = (TextView)holder.getView(R.id.user_name);
                TextView userAge = (TextView)holder.getView(R.id.user_age);
                View sexLine = holder.getView(R.id.sex_line);
                TextView buttonPlayRecord = (TextView)holder.getView(R.id.button_play_record);
                ImageView buttonJoin = (ImageView)holder.getView(R.id.button_join);
                View rootView = holder.getView(R.id.root_view);
                TextView audioPrice = (TextView)holder.getView(R.id.audio_price);
                TextView descTV = (TextView)holder.getView(R.id.tv_desc);

                TextView tagTV1 = (TextView)holder.getView(R.id.tag_1);
                TextView tagTV2 = (TextView)holder.getView(R.id.tag_2);
                TextView tagTV3 = (TextView)holder.getView(R.id.tag_3);
                View tagLayout = holder.getView(R.id.user_tag_layout);
                View container = holder.getView(R.id.button_container);

                if (entity.user != null && !TextUtils.isEmpty(entity.user.getLogo_big())) {
                    userHead.setImageURI(Uri.parse(entity.user.getLogo_big()));
                }

                // The row whose data index equals selectedPosition shows the playing drawable, and
                // all others show the paused one.
                if(selectedPosition == position){
                    buttonPlayRecord.setBackgroundResource(R.drawable.fx_liebiao_bofang);
                }else{
                    buttonPlayRecord.setBackgroundResource(R.drawable.fx_liebiao_zanting);
                }


                userName.setText(entity.user.getNickname());


                userAge.setText(String.valueOf(entity.user.getAge()));
                userAge.setCompoundDrawablesWithIntrinsicBounds(entity.user.isMan() ? R.drawable._12_bai_nan_ : R.drawable._12_bai_nv_, 0, 0, 0);;

                userAge.setBackgroundResource(entity.user.isMan() ? R.drawable.male_gender_background : R.drawable.female_gender_background);
                sexLine.setBackgroundColor(entity.user.isMan() ? 0xFF444444 : 0xFFE72A2E);
                // Only status 1 shows the call icon with a price. A price of 0 is shown as the
                // free text. Every other status shows the talking text in yellow.
                if(entity.audioroom.status == 1) {
                    buttonJoin.setImageResource(R.drawable.fx_sy_dianhua);
                    audioPrice.setText(entity.audioroom.now_price == 0 ? getString(R.string.str_free) : getString(R.string.str_audio_room_price, entity.audioroom.now_price));
                    audioPrice.setTextColor(0xFFEC5F59);
                } else {
                    buttonJoin.setImageResource(R.drawable.fx_sy_dadianhu);
                    audioPrice.setText(R.string.str_talking);
                    audioPrice.setTextColor(0xFFFFCF3A);
                }
                descTV.setText(entity.user.getDesc());

                // Up to three tag views are filled in order, and unused ones are hidden. An empty
                // or null tag list hides the whole tag row.
                if(entity.personal_tags != null && entity.personal_tags.size() >0 ){
                    tagLayout.setVisibility(View.VISIBLE);
                    // Replaces the entity's tag list with its first three items, so the model
                    // itself is trimmed on first bind.
                    if (entity.personal_tags.size() > 3) {
                        entity.personal_tags = entity.personal_tags.subList(0, 3);
                    }

                    tagTV1.setVisibility(View.VISIBLE);
                    // Each tag gets a random color from ThemeColors on every bind, so colors can
                    // change when a row is redrawn.
                    int randomIndex = new Random().nextInt(ThemeColors.colors.length);
                    ((GradientDrawable)tagTV1.getBackground()).setColor(ThemeColors.colors[randomIndex]);
                    tagTV1.setText(entity.personal_tags.get(0));
                    if(entity.personal_tags.size() > 1) {
                        tagTV2.setVisibility(View.VISIBLE);
                        int randomIndex1 = new Random().nextInt(ThemeColors.colors.length);
                        ((GradientDrawable)tagTV2.getBackground()).setColor(ThemeColors.colors[randomIndex1]);
                        tagTV2.setText(entity.personal_tags.get(1));
                        if(entity.personal_tags.size() > 2) {
                            tagTV3.setVisibility(View.VISIBLE);
                            int randomIndex2 = new Random().nextInt(ThemeColors.colors.length);
                            ((GradientDrawable)tagTV3.getBackground()).setColor(ThemeColors.colors[randomIndex2]);
                            tagTV3.setText(entity.personal_tags.get(2));
                        }else{
                            tagTV3.setVisibility(View.GONE);
                        }
                    }else{
                        tagTV2.setVisibility(View.GONE);
                        tagTV3.setVisibility(View.GONE);
                    }
                }else{
                    tagLayout.setVisibility(View.GONE);
                }


                // The duration is shown with a trailing double quote, for example 15 becomes 15".
                buttonPlayRecord.setText(String.valueOf(entity.userroom.url_duration) + "\"");

                // The holder receives these clicks and passes them to onItemChildClick with the
                // view, which is how the switch there tells the buttons apart.
                container.setOnClickListener(holder);
                buttonPlayRecord.setOnClickListener(holder);
                rootView.setOnClickListener(holder);
            }
        }


        /**
         * Empties the rows and also forgets the banners. After a refresh, a banner header returns
         * only through setBanners.
         */
        @Override
        public void clear(){
            super.clear();
            banners = null;
        }

        public void setBanners(List<Banner> banners) {
            this.banners = banners;
        }

        // The banner header, when shown, takes adapter position 0
        public int toDataPosition(int position){
            if(banners != null && banners.size() != 0){
                return position - 1;
            }
            return position;
        }

        /**
         * Inverse of toDataPosition. For example, with banners showing, data index 2 becomes
         * adapter position 3.
         */
        public int toAdapterPosition(int position){
            if(banners != null && banners.size() != 0){
                return position + 1;
            }
            return position;
        }
    }

    /**
     * Runs when a clip finishes playing. It clears the selection and redraws every row so that no
     * play icon stays active.
     */
    private MediaPlayer.OnCompletionListener playerCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            adapter.selectedPosition = -1;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Page analytics start on resume and end on pause. onHiddenChanged below covers show and hide,
     * which do not trigger onPause or onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AudioListPage");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("AudioListPage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            Logger.e("alex", "audioList hide");
            MobclickAgent.onPageEnd("AudioListPage");
        }else {
            Logger.e("alex", "audioList show");
            MobclickAgent.onPageStart("AudioListPage");
        }
    }
}
