/*
 * Shows a user's profile for targetUid, which comes from the "userphone" extra or else is the
 * signed-in user. onCreate finds the views, then starts the home-page request and an IM
 * friend-relation check, which finish independently. When the home-page response parses,
 * setupContent fills the header, builds the fragments and attaches the pager adapter. Follow and
 * unfollow responses, and results from the edit screen, update the shared homePage and redraw the
 * header. Most click handlers read homePage, so they are wired only after it has loaded.
 */
package com.jt.iwala.personal.user;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.picture.ui.PicListFragment;
import com.jt.iwala.message.friend.FriendManager;
import com.jt.iwala.message.im.ChatActivity;
import com.jt.iwala.message.ui.IMActivity;
import com.jt.iwala.personal.entity.HomePageEntity;
import com.jt.iwala.util.LevelUtil;
import com.jt.iwala.util.SignUtils;
import com.tencent.TIMFriendCheckParam;
import com.tencent.TIMFriendCheckResult;
import com.tencent.TIMFriendRelationType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMValueCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Profile page for targetUid. Viewing one's own uid shows the edit button; any other uid shows the
 * follow, message and audio bar.
 */
public class UserHomeActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView avatarView, avatarLarge;
    private TextView userName, userId, userConstellation, userAge, userDesc,
            attentionButton, pictureNum, personalDataNum;
    private ImageView attentionImage;
    private LinearLayout headerContainer;
    private View bottomContainer, friendContainer, pmContainer, audioContainer;
    private ViewPager viewPager;
    private View audioStatusLayout, headerView, levelIconContainer;
    private TextView audioStatusText, audioPriceText, moneyNum;
    private List<Fragment> fragments;
    private UserEntity user;
    private HomePageEntity homePage;
    /**
     * focusHandled starts at -1 and is never reassigned in this class, so onWindowFocusChanged
     * logs on every focus gain.
     */
    private int expandedHeight, collapsedHeight, focusHandled = -1;
    private String targetUid;
    ValueAnimator heightAnimator;
    ObjectAnimator fadeAnimator;
    private AudioHelper audioHelper;
    /**
     * REQUEST_EDIT_PROFILE and TAB_PERSONAL_DATA are both 1 but never collide: one is an activity
     * request code and the other an index into fragments. ACTION_FOLLOW and ACTION_UNFOLLOW are
     * network request codes.
     */
    private final int REQUEST_EDIT_PROFILE = 1, ACTION_FOLLOW = 2,
            ACTION_UNFOLLOW = 3, TAB_PERSONAL_DATA = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home_4);
        if (getIntent().getExtras() != null) {
            targetUid = getIntent().getExtras().getString("userphone");
        }
        // No extra, or no "userphone" key, means the page shows the signed-in user's own profile.
        if (targetUid == null) {
            targetUid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
        }
        // initViews must run before the requests start, because their callbacks write to the views
        // it looks up.
        initViews();
        requestUserHome();
        audioHelper = new AudioHelper(this, null);
        checkFriendRelation();
    }

    private void checkFriendRelation() {
        TIMFriendCheckParam param = new TIMFriendCheckParam();
        List<String> userIdList  = new ArrayList<String>();
        // Only one identifier is checked, so the result is read at index 0.
        userIdList.add(targetUid);
        param.setIdentifiers(userIdList);
        TIMFriendshipManager.getInstance().checkFriends(param, new TIMValueCallBack() {
            @Override public void onSuccess(Object result) {
                handleFriendCheckResult((List<TIMFriendCheckResult>) result);
            }
            @Override public void onError(int code, String desc) {
                // On error the add-friend button just stays visible.
                Logger.e("jdoe", "check friends fail code is " + code + " error is " + desc);
            }

            // Hides friendContainer only when the first result reports a two-way friendship; any
            // other relation leaves it shown.
            public void handleFriendCheckResult(List<TIMFriendCheckResult> result) {
                Logger.e("jdoe", "check fried success " + result.get(0).getRelationType()
                + "  " + result.get(0).getIdentifier());
                // Already mutual friends: hide the add-friend button
                if (result.get(0).getRelationType() == TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_BOTH) {
                    friendContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void requestUserHome() {
        // Server time in seconds, advanced by the local time elapsed since it was recorded
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 -
                HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", targetUid);
        map.put("guid", DeviceUtils.getGuid());
        map.put("need_follow", "1");
        String fullUrl = SignUtils.sign(Constants.ApiUrls.userHomeUrl, map, timestamp);
        // Type 1 is the home-page load; ACTION_FOLLOW and ACTION_UNFOLLOW must keep values other
        // than 1 so onRequestSuccess can tell the responses apart.
        newRequest().url(fullUrl).requestCode(1).build().execute();
    }

    @Override
    public void onRequestSuccess(int type, String data) {
        super.onRequestSuccess(type, data);
        switch (type) {
            case 1:
                // The loading indicator is dismissed even if parsing fails; a null homePage leaves
                // the page unfilled, and the edit button's handler checks for null.
                dismissLoading();
                homePage = ResponseParser.parseHomePage(data);
                if (homePage != null) {
                    setupContent();
                }
                break;

            case ACTION_FOLLOW:
                // Follow and unfollow need homePage already loaded. Both are sent with targetUid
                // as follow_id.
                homePage.is_followed = 1;
                // Updates the icon and label directly from the known outcome instead of reloading
                // the home page.
                attentionImage.setImageResource(R.drawable.taren_yiguanzhu);
                attentionButton.setText(R.string.has_attention);
                break;

            case ACTION_UNFOLLOW:
                homePage.is_followed = 0;
                attentionImage.setImageResource(R.drawable.taren_jiaguanzhu);
                attentionButton.setText(R.string.attention);
                break;
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // bottomContainer is shown only for other users in fillUserInfo; for the user's own
        // profile the pager's padding is cleared.
        if (targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            viewPager.setPadding(0,0,0,0);
        }
        avatarView = (SimpleDraweeView) findViewById(R.id.user_head);
        // Converted to pixels for this display, e.g. at density 2.0 these are 704 px and 100 px.
        expandedHeight = VersionUtil.dip2px(this, 352);
        collapsedHeight = VersionUtil.dip2px(this, 50);
        findViewById(R.id.back_button).setOnClickListener(this);
        audioStatusLayout = findViewById(R.id.audio_status_layout);
        audioStatusText = (TextView) findViewById(R.id.audio_status);
        audioPriceText = (TextView) findViewById(R.id.audio_price);
        moneyNum = (TextView) findViewById(R.id.money_num);
        audioStatusLayout.setOnClickListener(this);
        userName = (TextView) findViewById(R.id.user_name);
        userId = (TextView) findViewById(R.id.user_id);
        userConstellation = (TextView) findViewById(R.id.user_constellation);
        userDesc = (TextView) findViewById(R.id.user_desc);
        userAge = (TextView) findViewById(R.id.user_age);
        findViewById(R.id.picture_tab).setOnClickListener(this);
        findViewById(R.id.personal_data_tab).setOnClickListener(this);
        View editButton = findViewById(R.id.btn_edit);
        // The edit button is hidden for other users but still gets a listener; its branch in
        // onClick only acts once homePage is loaded.
        if (!targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            editButton.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_edit).setOnClickListener(this);

        bottomContainer = findViewById(R.id.bottom_container);
        friendContainer = findViewById(R.id.user_home_friend_container);
        pmContainer = findViewById(R.id.user_home_pm_container);
        audioContainer = findViewById(R.id.user_home_audio_container);
        attentionImage = (ImageView) findViewById(R.id.user_home_attention_img);
        attentionButton = (TextView) findViewById(R.id.user_home_attention_button);
        pictureNum = (TextView) findViewById(R.id.picture_num);
        personalDataNum = (TextView) findViewById(R.id.personal_data_num);
        levelIconContainer = findViewById(R.id.current_level_icon_container);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The friend, attention, message and audio containers get listeners only in fillUserInfo, so
            // homePage is non-null in these branches.
            case R.id.user_home_attention_container:
                if (homePage.is_followed == 1) {
                    unfollowUser();
                } else {
                    followUser();
                }
                break;

            case R.id.user_home_friend_container:
            	 FriendManager.getInstance().addFriend(this, targetUid);
                break;

            case R.id.user_home_pm_container:
                Intent intent = new Intent(this, ChatActivity.class);
                // The same UserEntity is passed as Serializable here and as Parcelable to the edit
                // screen, so it must support both.
                intent.putExtra("peer_info", (Serializable) homePage.user);
                intent.putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
                startActivity(intent);
                break;

            case R.id.user_home_audio_container:
            	// Blocks the call when the balance is below the current price, e.g. 30 diamonds
            	// against a price of 50 shows a toast; with 50 or more the call proceeds.
            	if(HeydoApplication.instance.getUserInfo().getUser().getDiamond() < homePage.audio.now_price) {
            		ToastUtils.show(this, getString(R.string.tips_lack_of_money));
            		break;
            	}
                audioHelper.callUser(homePage.audio.room_id, homePage.audio.user_id);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("chat_price", String.valueOf(homePage.audio.now_price));
                // Records an analytics event carrying the dialed price.
                MobclickAgent.onEvent(this, "DialFromHomePage", hashMap);
                break;

            case R.id.btn_edit:
                if (homePage != null) {
                    Intent editIntent = new Intent(this, PersonEditActivity.class);
                    editIntent.putExtra("user", (Parcelable) homePage.user);
                    editIntent.putStringArrayListExtra("tags", homePage.personal_tags);
                    startActivityForResult(editIntent, REQUEST_EDIT_PROFILE);
                }
                break;

            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.picture_tab:
                // Tab indexes follow the order of fragments: 0 is the picture list and 1 the
                // personal data.
                viewPager.setCurrentItem(0);
                break;

            case R.id.personal_data_tab:
                viewPager.setCurrentItem(1);
                break;

            case R.id.followees_tab:
                viewPager.setCurrentItem(3);
                break;

            case R.id.followers_tab:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    private void setupContent() {
        // The order matters: fillUserInfo and initFragments both read homePage, and the adapter
        // reads the fragments list that initFragments builds.
        fillUserInfo();
        initFragments();
        viewPager.setAdapter(new UserPagerAdapter(getSupportFragmentManager()));
    }

    private void fillUserInfo() {
        // The price and status labels appear only when audio_status is 1; otherwise they keep
        // their layout visibility.
        if (homePage.audio_status == 1) {
            audioPriceText.setVisibility(View.VISIBLE);
            audioStatusText.setVisibility(View.VISIBLE);
            audioPriceText.setText(getString(R.string.str_audio_price, homePage.audio.now_price));
        }
        moneyNum.setText(getString(R.string.str_lingshi_num, homePage.user.getTicket()));
        // The poster image is preferred; if it is empty, the large logo is shown instead.
        if (!TextUtils.isEmpty(homePage.user.getPoster())) {
            avatarView.setImageURI(Uri.parse(homePage.user.getPoster()));
        } else {
            avatarView.setImageURI(Uri.parse(homePage.user.getLogo_big()));
        }
        userName.setText(homePage.user.getNickname());
        userId.setText(getString(R.string.txt_id, homePage.user.get_uid()));
        userDesc.setText(homePage.user.getDesc());
        userConstellation.setText(homePage.user.getConstellation());
        userAge.setText(String.valueOf(homePage.user.getAge()));
        userAge.setCompoundDrawablesWithIntrinsicBounds(homePage.user.isMan() ? R.drawable.nan_3x : R.drawable.nv_3x, 0, 0, 0);

        // The follow, friend, message and audio actions are wired only for other users, and the
        // follow icon and label reflect is_followed from the loaded page.
        if (!targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            bottomContainer.setVisibility(View.VISIBLE);
            friendContainer.setOnClickListener(this);
            findViewById(R.id.user_home_attention_container).setOnClickListener(this);
            attentionImage.setImageResource(homePage.is_followed == 1 ? R.drawable.taren_yiguanzhu : R.drawable.taren_jiaguanzhu);
            attentionButton.setText(homePage.is_followed == 1 ? R.string.has_attention : R.string.attention);
            pmContainer.setOnClickListener(this);
            // When audio is off, the audio button and its divider are removed rather than left
            // without a listener.
            if (homePage.audio_status == 1) {
                audioContainer.setOnClickListener(this);
            } else {
                audioContainer.setVisibility(View.GONE);
                findViewById(R.id.divider2).setVisibility(View.GONE);
            }
        }
        pictureNum.setText(String.valueOf(homePage.user.getPicture_count()));
        personalDataNum.setText(String.valueOf(countFilledInfo()));
        // Integer.valueOf throws NumberFormatException if level_desc is not a plain integer.
        LevelUtil.showLevelIcon(this, levelIconContainer, Integer.valueOf(homePage.user.getLevel_desc()));
    }

    /**
     * Counts how many of five profile fields are filled. Occupation and area are trimmed first, so
     * whitespace does not count: a birth date plus an area of "  " gives 1.
     */
    private int countFilledInfo() {
        int count = 0;
        UserEntity mUser = homePage.user;
        if (!TextUtils.isEmpty(mUser.getBirth_date())) {
            count = 1;
        }
        if (!TextUtils.isEmpty(mUser.getBlood_type())) {
            count++;
        }
        if (!TextUtils.isEmpty(mUser.getEmotional())) {
            count++;
        }
        if (mUser.getOccupation() != null && !TextUtils.isEmpty(mUser.getOccupation().trim())) {
            count++;
        }
        if (mUser.getArea() != null && !TextUtils.isEmpty(mUser.getArea().trim())) {
            count++;
        }
        return count;
    }

    /**
     * Builds four fragments in a fixed order: pictures, personal data, follow list and follower
     * list. Index TAB_PERSONAL_DATA must remain the UserDataFragment, because onActivityResult
     * casts it.
     */
    public void initFragments() {
        fragments = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_personal_pic", true);
        bundle.putString("userphone", targetUid);
        bundle.putBoolean("is_show_level", true);
        PicListFragment picFragment = new PicListFragment();
        picFragment.setArguments(bundle);


        fragments.add(picFragment);

        Bundle bundlePersonalData = new Bundle();
        bundlePersonalData.putParcelable("user", homePage.user);
        bundlePersonalData.putStringArrayList("tags", homePage.personal_tags);
        UserDataFragment personalDataFragment = new UserDataFragment();
        personalDataFragment.setArguments(bundlePersonalData);
        fragments.add(personalDataFragment);

        Bundle bundleFollow = new Bundle();
        bundleFollow.putBoolean("is_follow", true);
        bundleFollow.putBoolean("is_in_user_activity", true);
        // The follow lists take the uid from the loaded user rather than from targetUid.
        bundleFollow.putString("userphone", homePage.user.get_uid());
        UserListFragment followFragment = new UserListFragment();
        followFragment.setArguments(bundleFollow);
        fragments.add(followFragment);

        Bundle bundleFollower = new Bundle();
        bundleFollower.putBoolean("is_follow", false);
        bundleFollower.putBoolean("is_in_user_activity", true);
        bundleFollower.putString("userphone", homePage.user.get_uid());
        UserListFragment followerFragment = new UserListFragment();
        followerFragment.setArguments(bundleFollower);
        fragments.add(followerFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EDIT_PROFILE:
                // data is null when the edit screen closes without a result, and then nothing
                // changes. homePage is non-null here because the edit screen opens only after it
                // loads.
                if (requestCode == REQUEST_EDIT_PROFILE && data != null) {
                    homePage.user = data.getParcelableExtra("user");
                    homePage.personal_tags = data.getStringArrayListExtra("tags");
                    ((UserDataFragment) fragments.get(TAB_PERSONAL_DATA)).setUserData(homePage.user, homePage.personal_tags);
                    fillUserInfo();
                }
                break;
        }
    }

    class UserPagerAdapter extends FragmentPagerAdapter {

        public UserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Only the first two fragments, pictures and personal data, are paged; the two follow
            // lists are built but never shown through this adapter.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Runs fadeAnimator for 500 ms; each call adds another listener to the same animator, and the
     * added listener's callbacks are empty.
     */
    public void startFadeAnimation(final int alpha) {
        fadeAnimator.setDuration(500);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeAnimator.start();
    }

    /**
     * Animates avatarView's layout height from start to expandedHeight, updating its params on
     * each frame. For example, start = 952 px with expandedHeight = 352 px gives 600 px, so the
     * animation runs for 1000 ms.
     */
    private void animateHeight(int start) {
        heightAnimator = ValueAnimator.ofInt(start, expandedHeight);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
                params.height = value;
                avatarView.setLayoutParams(params);
            }
        });
        // Animates at 600 px per second
        heightAnimator.setDuration((long) (((float) (start - expandedHeight)) / (float) 600 * 1000));
        heightAnimator.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only logs the visible frame, screen and pager heights; nothing in the layout changes.
        if (hasFocus && focusHandled == -1) {
            Rect rectgle = new Rect();
            getWindow().getDecorView().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rectgle);
            Logger.e("jdoe", "top is " + rectgle.top);
            int height = rectgle.bottom - rectgle.top;
            Logger.e("jdoe", "activity height is " + height);
            Logger.e("jdoe", "screen height is " + VersionUtil.getScreenHeight(this));
            Logger.e("jdoe", "view_page height is " + viewPager.getMeasuredHeight());
        }
    }

    /**
     * Sends targetUid as follow_id; onRequestSuccess flips is_followed and the button when the
     * ACTION_FOLLOW response arrives.
     */
    public void followUser() {
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 -
                HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("follow_id", targetUid);
        map.put("guid", DeviceUtils.getGuid());
        String fullUrl = SignUtils.sign(Constants.ApiUrls.followUrl, map, timestamp);
        newRequest().url(fullUrl).requestCode(ACTION_FOLLOW).build().execute();
    }

    /**
     * The mirror of followUser, using the unfollow endpoint and the ACTION_UNFOLLOW code.
     */
    public void unfollowUser() {
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 -
                HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("follow_id", targetUid);
        map.put("guid", DeviceUtils.getGuid());
        String fullUrl = SignUtils.sign(Constants.ApiUrls.unfollowUrl, map, timestamp);
        newRequest().url(fullUrl).requestCode(ACTION_UNFOLLOW).build().execute();
    }

    /**
     * These BaseActivity hooks return empty values because onCreate sets the layout and calls its
     * own initViews().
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
    protected void initViews(View view) {
    }

    @Override
    protected void initData() {
    }
}
