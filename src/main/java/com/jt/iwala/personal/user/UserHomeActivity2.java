/*
 * Shows one user's profile page. onCreate reads the target uid from the intent, falling back to
 * the logged-in user, finds the views, sends a signed home-page request and starts a friendship
 * check. The parsed response is kept in homePage, which the click handlers read and most of them
 * check for null first. bindHomePage then fills the text sections, tags and a horizontal picture
 * list, starts the voice intro and wires the buttons. Tapping a locked picture opens an unlock
 * dialog whose confirm button sends a purchase request, and a successful reply updates that
 * picture's list entry. Playback of the voice intro goes through the shared AudioMediaUtils player
 * and is paused and resumed with the activity lifecycle.
 */
package com.jt.iwala.personal.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.f1llib.view.rfview.adapter.BaseRecyclerAdapter;
import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.base.widget.CommonDialog;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.picture.entity.PicListEntity;
import com.jt.iwala.message.friend.FriendManager;
import com.jt.iwala.message.im.ChatActivity;
import com.jt.iwala.message.ui.IMActivity;
import com.jt.iwala.personal.ThemeColors;
import com.jt.iwala.personal.entity.HomePageEntity;
import com.jt.iwala.personal.widget.ObservableScrollView;
import com.jt.iwala.personal.widget.ObservableScrollView.ScrollViewListener;
import com.jt.iwala.personal.widget.tag.TagItem;
import com.jt.iwala.personal.widget.tag.TagView;
import com.jt.iwala.util.LevelUtil;
import com.jt.iwala.util.SignUtils;
import com.tencent.TIMFriendCheckParam;
import com.tencent.TIMFriendCheckResult;
import com.tencent.TIMFriendRelationType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMValueCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the page's buttons and as the item listener that the picture
 * list's view holders report taps to.
 */
public class UserHomeActivity2 extends BaseActivity implements View.OnClickListener,
        OnItemClickListener
{
    private SimpleDraweeView avatarView;
    private TextView moneyView;
    private TextView audioPriceView;
    private TextView nameView;
    private TextView ageView;
    private TextView idView;
    private TextView areaView;
    private TextView infoView;
    private TextView signView;
    private TagView tagView;
    private RecyclerView photoRecycler;

    private View pmContainer;
    private View friendContainer;
    private View bottomContainer;
    private View audioContainer;

    private LinearLayout contentView;
    private ObservableScrollView scrollView;
    private View titleLayout;

    // level icon layout
    private View levelIconContainer;

    private View nameLayout;
    private View areaLayout;
    private View photosLayout;
    private View infoLayout;
    private View signLayout;
    private View tagLayout;
    private View nameLine;
    private View areaLine;
    private View photosLine;
    private View infoLine;
    private View signLine;

    /**
     * Sent as home_id in the home-page request and also used for the friendship check and the
     * add-friend action.
     */
    private String targetUid;
    /**
     * Stays null until the first home-page response parses, so taps made before loading finishes
     * do nothing.
     */
    private HomePageEntity homePage;

    /**
     * These codes tell responses apart in onRequestSuccess and onActivityResult. They must stay final
     * with constant values to serve as case labels.
     */
    private final int homePageRequest = 1;
    private final int purchaseRequest = 2;
    private final int editRequestCode = 256;

    // 编辑保存，举报按钮
    private TextView editButton;

    /**
     * Built once on first use and reused; only its message is refreshed on each showing.
     */
    private CommonDialog unlockDialog;

    // 播放录音
    private AnimationDrawable waveAnimation;
    private AudioHelper audioHelper;
    /**
     * Set by startAudio and cleared only by the completion listener, so after a pause the next
     * startAudio resumes the player instead of reloading the URL.
     */
    private boolean audioPlaying;
    /**
     * Set once the clip plays to its end, which stops onResume from restarting it.
     */
    private boolean audioFinished = false;

    // 上一次解锁的图片
    private String selectedPictureId;
    /**
     * Built in bindHomePage on the same list object as homePage.picture, so edits made to those
     * entities show after a notifyItemChanged.
     */
    private PicListAdapter picAdapter;

    private TextView durationView;
    private TextView audioButton;
    private ImageView waveImage;

    private final String logTag = UserHomeActivity2.class.getSimpleName();

    /**
     * The layout is set in onCreate with setContentView, so this base hook returns 0 and the other
     * base hooks below are left empty.
     */
    @Override
    protected int getLayoutId()
    {
        return 0;
    }

    @Override
    protected String getTitleText()
    {
        return null;
    }

    @Override
    protected void initViews(View view)
    {

    }

    @Override
    protected void initData()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // On API 19 and above, translucent status and navigation bars let the content draw behind
        // the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_user_home_3);
        // If there are no extras, or no "userphone" key, targetUid stays null and the page falls
        // back to the logged-in user's own profile.
        if (getIntent().getExtras() != null)
            targetUid = getIntent().getExtras().getString("userphone");

        if (targetUid == null) {
            targetUid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
        }

        // Views have to be found before any response arrives, because the request and friendship
        // callbacks write into these fields.
        initViews();

        requestHomePage();

        audioHelper = new AudioHelper(this, null);

        checkFriendship();
    }

    private void initViews()
    {
        avatarView = (SimpleDraweeView) findViewById(R.id.user_head);
        moneyView = (TextView) findViewById(R.id.tv_money_num);
        audioPriceView = (TextView) findViewById(R.id.tv_audio_price);
        durationView = (TextView) findViewById(R.id.tv_record_duration);
        durationView = (TextView) findViewById(R.id.tv_record_duration);
        nameView = (TextView) findViewById(R.id.user_name);
        ageView = (TextView) findViewById(R.id.user_age);
        idView = (TextView) findViewById(R.id.user_id);
        areaView = (TextView) findViewById(R.id.user_area);
        infoView = (TextView) findViewById(R.id.user_info);
        signView = (TextView) findViewById(R.id.user_sign);
        tagView = (TagView) findViewById(R.id.user_tag);
        photoRecycler = (RecyclerView) findViewById(R.id.photo_recycle);

        friendContainer = findViewById(R.id.user_home_friend_container);
        pmContainer = findViewById(R.id.user_home_pm_container);
        audioContainer = findViewById(R.id.user_home_audio_container);

        bottomContainer = findViewById(R.id.bottom_container);
        editButton = (TextView) findViewById(R.id.btn_edit_2);
        contentView = (LinearLayout) findViewById(R.id.content_view);
        scrollView = (ObservableScrollView) findViewById(R.id.scroll);
        titleLayout = findViewById(R.id.title_layout);

        audioButton = (TextView) findViewById(R.id.user_home_audio_button);

        findViewById(R.id.img_back_2).setOnClickListener(this);
        friendContainer.setOnClickListener(this);
        pmContainer.setOnClickListener(this);
        audioContainer.setOnClickListener(this);

        nameLine = findViewById(R.id.line_user_name);
        areaLine = findViewById(R.id.line_user_area);
        photosLine = findViewById(R.id.line_user_photos);
        infoLine = findViewById(R.id.line_user_info);
        signLine = findViewById(R.id.line_user_sign);

        nameLayout = findViewById(R.id.user_name_layout);
        areaLayout = findViewById(R.id.user_area_layout);
        photosLayout = findViewById(R.id.user_photos_layout);
        infoLayout = findViewById(R.id.user_info_layout);
        signLayout = findViewById(R.id.user_sign_layout);
        tagLayout = findViewById(R.id.user_tag_layout);

        levelIconContainer = findViewById(R.id.current_level_icon_container);

        waveImage = (ImageView) findViewById(R.id.iv_wave_animation);

        // The cast requires the wave image's drawable in the layout to be an AnimationDrawable.
        waveAnimation = (AnimationDrawable) waveImage.getDrawable();
    }

    @Override
    public void onClick(View v)
    {
        // The edit button and the duration view get this listener only in bindHomePage, so their
        // cases can fire only after data is loaded.
        switch (v.getId())
        {
            case R.id.img_back_2:
                finish();
                break;

            case R.id.btn_edit_2:
                // 编辑个人信息
                if (homePage != null) {
                    // A profile uid equal to the logged-in uid opens the editor under
                    // editRequestCode, and onActivityResult rebinds with the result. Any other uid
                    // takes the report branch.
                    String originId = homePage.user.get_uid();
                    String selfId = HeydoApplication.instance.getUserInfo().getUser().get_uid();

                    // 编辑个人信息
                    if (originId.equals(selfId)) {
                        Intent editIntent = new Intent(this, PersonEditActivity.class);
                        editIntent.putExtra("user", (Parcelable) homePage.user);
                        editIntent.putStringArrayListExtra("tags", homePage.personal_tags);
                        startActivityForResult(editIntent, editRequestCode);
                    }
                    // 举报其他人
                    else {
                        // No request is sent on this path; the toast is shown after a random delay
                        // of 0 to 1999 ms.
                        Random random = new Random();
                        int delayTime = random.nextInt(2000);
                        editButton.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ToastUtils.show(UserHomeActivity2.this, "举报成功");
                            }
                        }, delayTime);
                    }
                }
                break;

            case R.id.user_home_friend_container:
                // 添加好友
                FriendManager.getInstance().addFriend(this, targetUid);
                break;
            case R.id.user_home_pm_container:
                // 私信
                Intent peerIntent = new Intent(this, ChatActivity.class);
                // The chat screen needs the profile user, so nothing opens until the page has
                // loaded.
                if (homePage != null) {
                    peerIntent.putExtra("peer_info", (Serializable) homePage.user);
                    peerIntent.putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
                    startActivity(peerIntent);
                }
                break;
            case R.id.user_home_audio_container:
                // 主页数据尚未加载
                if (homePage == null) {
                    break;
                }
                // 播一个电话
                // 余额不足
                int diamond = HeydoApplication.instance.getUserInfo().getUser().getDiamond();
                int requiredDiamond = homePage.audio.now_price;
                if (diamond < requiredDiamond) {
                    ToastUtils.show(this, getString(R.string.tips_lack_of_money));
                    return;
                }
                // Statuses 2 and 3 mean the other user is already in a call, so dialing is
                // refused.
                if (homePage.audio_status == 2 ||
                        homePage.audio_status == 3) {
                    ToastUtils.show(this, "对方正在通话");
                    return;
                }

                // Starts the call, then logs an analytics event that carries the current price.
                audioHelper.callUser(homePage.audio.room_id, homePage.audio.user_id);

                HashMap<String, String> event = new HashMap<>();
                event.put("chat_price", String.valueOf(homePage.audio.now_price));
                MobclickAgent.onEvent(this, "DialFromHomePage", event);

                break;

            case R.id.tv_record_duration:
                // Toggles playback. If the shared player is playing, it pauses. Otherwise
                // startAudio runs, which resumes while audioPlaying is still true, or replays from
                // the URL after the clip has finished.
                if (AudioMediaUtils.player.isPlaying()) {
                    pauseAudio();
                }
                else {
                    startAudio();
                }
                break;
        }
    }

    /**
     * 请求个人信息
     */
    private void requestHomePage()
    {
        // Estimates the server time as the server timestamp plus the seconds passed since the last
        // launch. Example: server timestamp 5000, last launch 1200 and now 1260 give a gap of 60
        // and a timestamp of 5060.
        long currentTime = System.currentTimeMillis() / 1000;
        long timeGap = currentTime - HeydoApplication.instance.getLastLaunchTime();
        long timestamp = HeydoApplication.instance.getServerTimestamp() + timeGap;
        String timeString = String.valueOf(timestamp);

        HashMap<String, String> params = new HashMap<>();
        params.put("home_id", targetUid);
        params.put("guid", DeviceUtils.getGuid());
        params.put("need_follow", "1");

        // The signed URL is built from the endpoint, the params and the time string. The request
        // code sends the reply to the homePageRequest case in onRequestSuccess.
        final String url = SignUtils.sign(ApiUrls.HOME_PAGE, params, timeString);

        newRequest().url(url).requestCode(homePageRequest).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String result)
    {
        super.onRequestSuccess(requestCode, result);

        switch (requestCode)
        {
            case homePageRequest:
                dismissLoading();
                // If parsing yields null, nothing is bound and homePage stays null, so buttons
                // that check it stay inert.
                homePage = ResponseParser.parseHomePage(result);
                if (homePage != null)
                    bindHomePage();
                break;

            case purchaseRequest:
                try
                {
                    // A purchase reply with status "success" carries the unlocked picture's id and
                    // URL. Otherwise error_code selects a toast, and codes other than the two
                    // handled show nothing.
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if ("success".equals(status))
                    {
                        String pictureId = json.getString("picture_id");
                        String pictureUrl = json.getString("picture_url");

                        // Finds the picture by id, swaps in the unlocked URL and marks it
                        // purchased. Only that row is refreshed, so its shade and price label
                        // disappear.
                        int index = findPictureIndex(pictureId);
                        PicListEntity entity = homePage.picture.get(index);
                        entity.picture.picture_url = pictureUrl;
                        entity.is_purchase = true;
                        picAdapter.notifyItemChanged(index);

                        ToastUtils.show(this, "解锁成功");

                        HashMap<String, String> event = new HashMap<>();

                        // 根据登录用户的信息进行分类
                        String viewerGender = HeydoApplication.instance.getUserInfo().getUser().isMan() ? "male" : "female";
                        event.put("gender", viewerGender);
                        event.put("pic_price", String.valueOf(entity.picture.price));
                        MobclickAgent.onEvent(this, "PayforUnlockedPic", event);
                        // This break leaves the switch directly, so the outer break below is
                        // reached only on the failure path.
                        break;
                    }
                    else
                    {
                        int errorCode = json.getInt("error_code");
                        // 已解锁过
                        if (errorCode == 10001)
                        {
                            ToastUtils.show(this, "您已解锁过该图片");
                        }
                        // 余额不足
                        else if (errorCode == 10002)
                        {
                            ToastUtils.show(this, getString(R.string.tips_lack_of_money));
                        }
                    }
                } catch (JSONException e)
                {
                    // A missing key or malformed JSON is only logged, and the user sees no
                    // message.
                    Logger.e(logTag, "purchase picture fail " + e.toString());
                }
                break;
        }
    }

    private void bindHomePage()
    {
        // 显示用户信息
        bindUserInfo();

        // 设置RecyclerView
        picAdapter = new PicListAdapter(homePage.picture);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        photoRecycler.setLayoutManager(llm);
        photoRecycler.setNestedScrollingEnabled(false);
        photoRecycler.setAdapter(picAdapter);

        // On the viewer's own page the bottom action bar is hidden, and 48dp of bottom padding
        // keeps the scrolled content clear of the bottom edge.
        if (homePage.user.get_uid().equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            // 自己
            // 是自己，则隐藏聊天按钮
            // 隐藏底部按钮，并让ScrollView距离底部留出48dp的空隙
            bottomContainer.setVisibility(View.GONE);
            contentView.setPadding(0, 0, 0, VersionUtil.dip2px(this, 48.0F));
        }

        // 语音通话状态：0 未设置，2、3 通话中
        if (homePage.audio_status == 0) {
            audioContainer.setVisibility(View.GONE);
        }
        else if (homePage.audio_status == 2 || homePage.audio_status == 3) {
            audioButton.setText(R.string.str_talking);
        }

        // The voice intro autoplays only when listen_url is non-empty. The duration gets a
        // trailing quote mark, so 15 is shown as 15".
        if (!TextUtils.isEmpty(homePage.audio.listen_url))
        {
            startAudio();
            durationView.setVisibility(View.VISIBLE);
            waveImage.setVisibility(View.VISIBLE);
        }

        durationView.setText(homePage.audio.url_duration + "\"");
        editButton.setVisibility(View.VISIBLE);
        // The same button serves as edit on one's own page and as report on anyone else's.
        if (!isSelfProfile()) {
            editButton.setText(R.string.str_report);
        }

        // 显示当前用户等级
        LevelUtil.showLevelIcon(this, levelIconContainer, Integer.valueOf(homePage.user.getLevel_desc()));

        // Registers the listeners again after binding. This is the first point where the edit
        // button and the duration view get one.
        findViewById(R.id.btn_edit_2).setOnClickListener(this);
        friendContainer.setOnClickListener(this);
        pmContainer.setOnClickListener(this);
        audioContainer.setOnClickListener(this);
        durationView.setOnClickListener(this);

        // 设置标题滚动渐变
        final int titleHeight = VersionUtil.dip2px(this, 65.0F);
        scrollView.setScrollViewListener(new ScrollViewListener()
        {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY)
            {
                if (y > titleHeight)
                    y = titleHeight;

                titleLayout.setBackgroundColor(Color.argb(Math.round((float) y * 256 * 0.7f / titleHeight), 0, 0, 0));
            }
        });
    }

    /**
     * On the first call, or after the clip has completed, this plays the URL from the start. While
     * audioPlaying is still true it resumes the shared player instead. Both paths then show the
     * pause icon and run the wave animation.
     */
    private void startAudio()
    {
        if (!audioPlaying)
        {
            AudioMediaUtils.playUrl(this, homePage.audio.listen_url, new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    durationView.setBackgroundResource(R.drawable.wd_gr_bofang);
                    audioFinished = true;
                    waveAnimation.stop();
                    audioPlaying = false;
                }
            }, null);
        }
        else
            AudioMediaUtils.resumePlaying();

        durationView.setBackgroundResource(R.drawable.wd_gr_zanting);
        waveAnimation.start();
        audioPlaying = true;
    }

    /**
     * Leaves audioPlaying true, so the next startAudio resumes from the paused position.
     */
    private void pauseAudio()
    {
        durationView.setBackgroundResource(R.drawable.wd_gr_bofang);
        waveAnimation.stop();
        AudioMediaUtils.pausePlaying();
    }

    /**
     * 显示用户信息
     */
    private void bindUserInfo()
    {
        avatarView.setImageURI(Uri.parse(homePage.user.getPoster()));
        moneyView.setText(String.valueOf(homePage.user.getTicket()));

        // 语音聊天收费
        if (homePage.audio_status == 0)
        {
            audioPriceView.setText(R.string.str_unset);
        }
        else
        {
            // A price of 0 shows the free label. Any other price is formatted into the price
            // string.
            if (homePage.audio.now_price == 0)
            {
                audioPriceView.setText(R.string.str_free);
            }
            else
            {
                SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.str_audio_price, homePage.audio.now_price));
                // The 17dp size (the true flag means dip units) covers everything except the last
                // 5 characters, which keep the view's default size.
                builder.setSpan(new AbsoluteSizeSpan(17, true), 0, builder.length() - 5,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                audioPriceView.setText(builder);
            }
        }
        nameView.setText(homePage.user.getNickname());
        idView.setText(getString(R.string.txt_id, homePage.user.get_uid()));
        String birthString = homePage.user.getBirth_date();
        // calcAge returns 0 for a date that will not parse, so a missing birth date shows 0.
        ageView.setText(String.valueOf(calcAge(birthString)));

        ageView.setCompoundDrawablesWithIntrinsicBounds(
                homePage.user.isMan() ? R.drawable._12_bai_nan_ : R.drawable._12_bai_nv_,
                0, 0, 0
        );
        ageView.setBackgroundResource(
                homePage.user.isMan() ? R.drawable.male_gender_background : R.drawable.female_gender_background
        );

        // 地区
        View lastLine = nameLine;
        if (TextUtils.isEmpty(homePage.user.getArea()))
            areaLayout.setVisibility(View.GONE);
        else {
            areaLayout.setVisibility(View.VISIBLE);
            areaView.setText(homePage.user.getArea());
            lastLine = areaLine;
        }

        // 照片
        if (homePage.picture == null || homePage.picture.size() == 0) {
            photosLayout.setVisibility(View.GONE);
        }
        else {
            lastLine = photosLine;
        }

        // 个人信息
        StringBuilder infoBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(homePage.user.getEmotional()))
            infoBuilder.append(homePage.user.getEmotional() + " ");
        if (!TextUtils.isEmpty(homePage.user.getOccupation()))
            infoBuilder.append(homePage.user.getOccupation() + " ");
        if (!TextUtils.isEmpty(homePage.user.getConstellation()))
            infoBuilder.append(homePage.user.getConstellation() + " ");
        if (!TextUtils.isEmpty(homePage.user.getBlood_type()))
            infoBuilder.append(homePage.user.getBlood_type() + "型");

        if (TextUtils.isEmpty(infoBuilder.toString().trim())) {
            infoLayout.setVisibility(View.GONE);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            lastLine = infoLine;
            infoView.setText(infoBuilder);
        }

        // 签名
        if (TextUtils.isEmpty(homePage.user.getDesc())) {
            signLayout.setVisibility(View.GONE);
        } else {
            signLayout.setVisibility(View.VISIBLE);
            signView.setText(homePage.user.getDesc());
            lastLine = signLine;
        }

        // 标签
        if (homePage.personal_tags == null || homePage.personal_tags.size() == 0) {
            tagLayout.setVisibility(View.GONE);
        } else {
            tagLayout.setVisibility(View.VISIBLE);
            List<String> tags = homePage.personal_tags;

            tagView.setVisibility(View.VISIBLE);
            List<TagItem> items = new ArrayList<>();
            for (String text : tags) {
                TagItem tag = new TagItem(text);
                // Each tag gets a random theme color, and the pressed color is the same, so a tag
                // does not change color when pressed.
                Random random = new Random();
                int index = random.nextInt(ThemeColors.colors.length);
                tag.backgroundColor = ThemeColors.colors[index];
                tag.pressedBackgroundColor = ThemeColors.colors[index];
                tag.textSize = 13.0F;
                items.add(tag);
            }

            // Clears old tags first, so rebinding after an edit does not add a second set.
            tagView.removeAllTags();
            tagView.addTags(items);
            lastLine = null;
        }

        if (lastLine != null)
            lastLine.setVisibility(View.GONE);
    }

    /**
     * 检查好友关系
     * <p/>
     * 若双向好友（相互关注），则隐藏好友按钮
     */
    private void checkFriendship()
    {
        TIMFriendCheckParam param = new TIMFriendCheckParam();
        List<String> ids = new ArrayList<>();
        ids.add(targetUid);
        param.setIdentifiers(ids);
        // Only the first result is read, since one identifier is sent. A two-way relation hides
        // the add-friend button; an error is only logged and the button stays.
        TIMFriendshipManager.getInstance().checkFriends(param, new TIMValueCallBack<List<TIMFriendCheckResult>>()
        {
            @Override
            public void onSuccess(List<TIMFriendCheckResult> timFriendCheckResultList)
            {
                Logger.e("jdoe", "check fried success " + timFriendCheckResultList.get(0).getRelationType() +
                        "  " + timFriendCheckResultList.get(0).getIdentifier());
                // 双向好友
                if (timFriendCheckResultList.get(0).getRelationType() ==
                        TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_BOTH)
                {
                    // 隐藏按钮
                    friendContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String desc)
            {
                Logger.e("jdoe", "check friends fail code is " + code + " error is " + desc);
            }
        });
    }

    @Override
    public void onItemClick(View v, int position)
    {
        // The id is stored before the dialog opens, because the dialog's confirm button reads
        // selectedPictureId when it is pressed.
        selectedPictureId = homePage.picture.get(position).picture.id;
        // 已经解锁或是本人就显示大图
        if (homePage.picture.get(position).is_purchase || isSelfProfile())
        {
            IntentUtils.showPicture(this, homePage.picture.get(position).picture.id, homePage.user,
                    homePage.picture.get(position).picture.picture_url);
        }
        else
        {
            showUnlockDialog(homePage.picture.get(position).picture.price);
        }
    }

    private void showUnlockDialog(int price)
    {
        if (unlockDialog == null)
        {
            unlockDialog = new CommonDialog(this);
            unlockDialog.setTitle(getString(R.string.str_unlock_picture))
                    .setSubMessage(null).setPositiveButton(getString(R.string.str_unlock), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // request purchase picture
                    requestUnlockPicture(selectedPictureId);
                }
            })
                    .setNegativeButton(getString(R.string.str_cancel), null);

        }

        // The message is set again on every showing, so the reused dialog always shows the price
        // of the picture just tapped.
        unlockDialog.setMessage(getString(R.string.str_unlock_cost, price)).show();
    }

    private void requestUnlockPicture(String pictureId)
    {
        // Uses the same server-time estimate as requestHomePage. The reply is handled in the
        // purchaseRequest case.
        long currentTime = System.currentTimeMillis() / 1000;
        long timeGap = currentTime - HeydoApplication.instance.getLastLaunchTime();
        long timestamp = HeydoApplication.instance.getServerTimestamp() + timeGap;
        String timeString = String.valueOf(timestamp);

        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);

        final String url = SignUtils.sign(ApiUrls.PURCHASE_IMAGE, params, timeString);

        newRequest().url(url).requestCode(purchaseRequest).build().execute();
    }

    /**
     * Binds PicListEntity items to square thumbnails with a shade and price label over locked
     * ones. Taps go to the activity's onItemClick.
     */
    class PicListAdapter extends BaseRecyclerAdapter
    {
        public PicListAdapter(List<PicListEntity> list)
        {
            super(list);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with no parent, then wrapped in a holder that reports item clicks to this
            // activity.
            View view = View.inflate(UserHomeActivity2.this, R.layout.home_pic_list_item, null);

            BaseViewHolder viewHolder = new BaseViewHolder(view);
            viewHolder.setOnItemClickListener(UserHomeActivity2.this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position)
        {
            PicListEntity entity = (PicListEntity) getItem(position);

            SimpleDraweeView pictureView = (SimpleDraweeView) holder.getView(R.id.picture);
            // The image is decoded at 80dp square in pixels instead of full size. Passing the old
            // controller lets Fresco reuse it when a recycled row is rebound.
            int pxSize = VersionUtil.dip2px(UserHomeActivity2.this, 80.0F);

            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(entity.picture.picture_url))
                    .setResizeOptions(new ResizeOptions(pxSize, pxSize)).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                    .setOldController(pictureView.getController())
                    .setControllerListener(new BaseControllerListener<ImageInfo>())
                    .build();
            pictureView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            pictureView.setController(controller);

            View shadeView = holder.getView(R.id.pic_shade);
            TextView priceView = (TextView) holder.getView(R.id.pic_price);
            // Locked pictures keep the shade and show their price; purchased ones show the plain
            // thumbnail.
            if (entity.is_purchase)
            {
                shadeView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
            }
            else
            {
                shadeView.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(getString(R.string.str_gold, entity.picture.price));
            }

            // Clicks on the item root go to the holder, which was given this activity as its item
            // listener in onCreateViewHolder.
            holder.getView(R.id.pic_root).setOnClickListener(holder);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // 编辑个人信息
            case editRequestCode:
                // Replaces the user and tags with the editor's returned extras and reruns
                // bindUserInfo. The picture list and audio state are left as they are.
                if (requestCode == editRequestCode && data != null)
                {
                    homePage.user = data.getParcelableExtra("user");
                    homePage.personal_tags = data.getStringArrayListExtra("tags");
                    bindUserInfo();
                }
                break;
        }
    }

    /**
     * Linear search by picture id. It returns the first match, or -1 when no entry has that id.
     */
    private int findPictureIndex(String pictureId)
    {
        int targetIndex = -1;
        for (int i = 0; i < homePage.picture.size(); i++)
        {
            if (pictureId.equals(homePage.picture.get(i).picture.id))
            {
                targetIndex = i;
                break;
            }
        }

        return targetIndex;
    }

    /**
     * Compares year fields only, so month and day are ignored: a birth year five below the current
     * year gives 5 even if the birthday has not come yet. An unparseable date falls back to now
     * and gives 0, and a future birth year is clamped to 0.
     */
    private int calcAge(String birthString)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date birthDate = format.parse(birthString, new ParsePosition(0));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        final int yearNow = calendar.get(Calendar.YEAR);

        Logger.e("jdoe", "year now is " + yearNow);

        calendar.setTime(birthDate == null ? new Date() : birthDate);
        final int yearBirth = calendar.get(Calendar.YEAR);

        Logger.e("jdoe", "year birth is " + yearBirth);

        return yearBirth <= yearNow ? yearNow - yearBirth : 0;

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Before the page loads there is nothing to pause, so the shared player is touched only
        // once homePage exists.
        if (homePage != null)
        {
            AudioMediaUtils.pausePlaying();
            waveAnimation.stop();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resumes on return unless the clip has already played to its end.
        if (homePage != null && !audioFinished)
        {
            AudioMediaUtils.resumePlaying();
            waveAnimation.start();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Frees the shared player when the page is destroyed.
        AudioMediaUtils.release();
    }

    /**
     * Returns false until the home page has loaded.
     */
    private boolean isSelfProfile()
    {
        return homePage != null && homePage.user.get_uid().equals(
                HeydoApplication.instance.getUserInfo().getUser().get_uid());
    }
}
