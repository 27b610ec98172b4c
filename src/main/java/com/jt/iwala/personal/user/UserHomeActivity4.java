/*
 * Shows a user's home page. onCreate takes the target uid from the intent, or the signed-in user's
 * uid if there is none, looks up the views and sends a signed profile request. When the profile
 * arrives in onRequestSuccess under REQUEST_LOAD, setupViewPager fills the header through
 * bindUserData, builds four fragments and attaches a pager adapter over them. homePage is the
 * state that the follow, chat, call, edit and result handlers all read. Follow and unfollow
 * replies flip homePage.is_followed and the button, and an edit result refreshes both the header
 * and the second page.
 */
package com.jt.iwala.personal.user;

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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.im.ui.IMActivity;
import com.jt.iwala.personal.entity.HomePageEntity;
import com.jt.iwala.find.picture.ui.PicListFragment;
import com.jt.iwala.util.LevelUtil;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserHomeActivity4 extends BaseActivity implements View.OnClickListener {

	/**
	 * REQUEST_LOAD, REQUEST_FOLLOW and REQUEST_UNFOLLOW are request flags matched in onRequestSuccess.
	 * REQUEST_EDIT is compared with the startActivityForResult request code, a separate namespace,
	 * so REQUEST_LOAD and REQUEST_EDIT can both be 1.
	 */
	private final int REQUEST_LOAD = 1, REQUEST_FOLLOW = 2, REQUEST_UNFOLLOW = 3, REQUEST_EDIT = 1;
	/**
	 * uid of the profile shown. It is compared with the signed-in uid to choose between the
	 * own-page and other-user layouts, and it is sent as uid and follow_id.
	 */
	private String targetUid;
	/**
	 * Parsed profile reply. It stays null until the load succeeds, and an edit result replaces its
	 * user and tags.
	 */
	private HomePageEntity homePage;
	/**
	 * Pager pages in a fixed order, built by initFragments. HomePagerAdapter indexes straight into
	 * this list.
	 */
	private List<Fragment> fragments;

	SimpleDraweeView userHead;
	private SimpleDraweeView posterImage;
	private ImageView attentionImage;
	private TextView userNameText, userIdText, userConstellationText, userDescText, attentionButton, userAgeText;
	private TextView pictureNum, personalDataNum, followeesNum, followersNum;

	private View audioStatusLayout;
    private TextView moneyText;

	/**
	 * Pixel heights converted from 352dp and 50dp in initViews. animateHeight always animates
	 * toward maxHeight.
	 */
	private int maxHeight, minHeight;
	/**
	 * onWindowFocusChanged logs only while this is -1.
	 */
	private int focusHandled = -1;
	ValueAnimator heightAnimator;
	ObjectAnimator rollAnimator;

	private View bottomContainer, attentionContainer, pmContainer, audioContainer;

	private LinearLayout contentLayout;
	private ViewPager viewPager;
	private View pictureTab;
    private View levelIconContainer;
	private AudioHelper audioHelper;
	private UserEntity user;
    private TextView audioStatusText, audioPriceText;

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	protected void initViews(View parentView) {
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_home_4);
		if (getIntent().getExtras() != null)
			targetUid = getIntent().getExtras().getString("userphone");
		// A missing extra, or a missing "userphone" key, falls back to the logged-in user's uid.
		// Everything below assumes targetUid is non-null.
		if (targetUid == null)
			targetUid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
		// Views are looked up before the request is sent, because the reply handler writes into
		// them.
		initViews();
		requestUserHome();
		// Used by the call button in onClick.
		audioHelper = new AudioHelper(this, null);
	}

	/**
	 * Puts uid, guid and need_follow into the parameters, signs them with the estimated server
	 * time through SignUtils, and sends the result as a REQUEST_LOAD request.
	 */
	private void requestUserHome() {
		// server time plus the local seconds elapsed since the last sync
		long curUnixTime = HeydoApplication.instance.getServerTimestamp() + ((System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());
		// For example, a server stamp of 5000, a last launch at local second 1200 and a current
		// local second of 1260 give 5060.
		String unixTimeStr = String.valueOf(curUnixTime);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", targetUid);
		params.put("guid", DeviceUtils.getGuid());
		params.put("need_follow", "1");
		String path = SignUtils.sign(ApiUrls.URL_USER_HOME, params, unixTimeStr);
		// The reply arrives in onRequestSuccess under REQUEST_LOAD and fills homePage. Until then homePage
		// is null.
		newRequest().url(path).requestCode(REQUEST_LOAD).build().execute();

	}

	@Override
	public void onRequestSuccess(int flag, String response) {
		// Dispatches on the request flag. Only the load reply dismisses the loading indicator.
		super.onRequestSuccess(flag, response);
		switch (flag) {
			case REQUEST_LOAD:
				dismissLoading();
				homePage = ResponseParser.parseHomePage(response);
				// A reply that does not parse skips setupViewPager, so the header stays unbound
				// and the pager has no adapter.
				if (homePage != null) {
					setupViewPager();
				}
				break;
			case REQUEST_FOLLOW:
				// Keeps is_followed in step with the button, so the next tap in onClick sends the
				// opposite request.
				homePage.is_followed = 1;
				attentionImage.setImageResource(R.drawable.taren_yiguanzhu);
				attentionButton.setText(R.string.has_attention);
				break;
			case REQUEST_UNFOLLOW:
				homePage.is_followed = 0;
				attentionImage.setImageResource(R.drawable.taren_jiaguanzhu);
				attentionButton.setText(R.string.attention);
				break;
		}
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// On the signed-in user's own page the pager's padding is cleared. bindUserData makes
		// bottomContainer visible only for other users.
		if (targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid()))
			viewPager.setPadding(0, 0, 0, 0);
		userHead = (SimpleDraweeView) findViewById(R.id.user_head);
		// Converted for the current density. At density 2.0, for example, this gives about 704 and
		// 100 pixels.
		maxHeight = VersionUtil.dip2px(this, 352);
		minHeight = VersionUtil.dip2px(this, 50);
		findViewById(R.id.back_button).setOnClickListener(this);
		audioStatusLayout = findViewById(R.id.audio_status_layout);
        audioStatusText = (TextView) findViewById(R.id.audio_status);
        audioPriceText = (TextView) findViewById(R.id.audio_price);
        moneyText = (TextView) findViewById(R.id.money_num);
		audioStatusLayout.setOnClickListener(this);
		userNameText = (TextView) findViewById(R.id.user_name);
		userIdText = (TextView) findViewById(R.id.user_id);
		userConstellationText = (TextView) findViewById(R.id.user_constellation);
		userDescText = (TextView) findViewById(R.id.user_desc);
		userAgeText = (TextView) findViewById(R.id.user_age);
		findViewById(R.id.picture_tab).setOnClickListener(this);
		findViewById(R.id.personal_data_tab).setOnClickListener(this);
		findViewById(R.id.followees_tab).setOnClickListener(this);
		findViewById(R.id.followers_tab).setOnClickListener(this);
		View editView = findViewById(R.id.btn_edit);
		// On another user's page the edit button is GONE, and a view that is gone receives no taps
		// even though its listener is set below.
		if (!targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid()))
			editView.setVisibility(View.GONE);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		bottomContainer = findViewById(R.id.bottom_container);
		attentionContainer = findViewById(R.id.user_home_attention_container);
		pmContainer = findViewById(R.id.user_home_pm_container);
		audioContainer = findViewById(R.id.user_home_audio_container);
		attentionImage = (ImageView) findViewById(R.id.user_home_attention_img);
		attentionButton = (TextView) findViewById(R.id.user_home_attention_button);
		pictureNum = (TextView) findViewById(R.id.picture_num);
		personalDataNum = (TextView) findViewById(R.id.personal_data_num);
		followeesNum = (TextView) findViewById(R.id.followees_num);
		followersNum = (TextView) findViewById(R.id.followers_num);
        levelIconContainer = findViewById(R.id.current_level_icon_container);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				onBackPressed();
				break;
			case R.id.user_home_attention_container:
				// Chooses the request from the cached follow state. That state changes only when a
				// reply arrives, so a second tap before then sends the same request again.
				if (homePage.is_followed == 1)
					requestUnfollow();
				else
					requestFollow();
				break;
			case R.id.user_home_pm_container:
				Intent intent = new Intent(this, IMActivity.class);
				intent.putExtra("peer_info", (Serializable) homePage.user);
				intent.putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
				startActivity(intent);
				break;
			case R.id.btn_edit:
				if (homePage != null) {
					intent = new Intent(this, PersonEditActivity.class);
					intent.putExtra("user", (Parcelable) homePage.user);
					intent.putStringArrayListExtra("tags", homePage.personal_tags);
					// Request code 1 equals REQUEST_EDIT. onActivityResult matches it and takes
					// back the edited user and tags.
					startActivityForResult(intent, 1);
				}
				break;
			// Indices follow the order in initFragments: 0 pictures, 1 personal data, 2 the
			// is_follow=true list, 3 the is_follow=false list. The followees tab opens 2 and the
			// followers tab opens 3.
			case R.id.picture_tab:
				viewPager.setCurrentItem(0);
				break;
			case R.id.personal_data_tab:
				viewPager.setCurrentItem(1);
				break;
			case R.id.followees_tab:
				viewPager.setCurrentItem(2);
				break;
			case R.id.followers_tab:
				viewPager.setCurrentItem(3);
				break;
			case R.id.user_home_audio_container:
                // The call starts only when the signed-in user's diamond balance is at least the
                // current price. For example, a balance of 30 against a price of 50 shows the
                // low-funds toast instead.
                if (HeydoApplication.instance.getUserInfo().getUser().getDiamond() >= homePage.audio.now_price) {
                    audioHelper.callUser(homePage.audio.room_id, homePage.audio.user_id);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("chat_price", String.valueOf(homePage.audio.now_price));
                    // Records the dial, together with its price, as an analytics event.
                    MobclickAgent.onEvent(this, "DialFromHomePage", params);
                } else {
                    ToastUtils.show(this, getString(R.string.tips_lack_of_money));
                }
				break;

		}

	}

	private void setupViewPager() {
		// The header is bound first. The fragment list must exist before the adapter is set,
		// because getItem reads from it.
		bindUserData();
		initFragments();
		viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
	}

	/**
	 * Writes homePage into the header and the bottom bar. It runs from setupViewPager and again
	 * after an edit result.
	 */
	private void bindUserData() {
        if (homePage.audio_status == 1) {
            audioPriceText.setVisibility(View.VISIBLE);
            audioStatusText.setVisibility(View.VISIBLE);
            audioPriceText.setText(getString(R.string.str_audio_price, homePage.audio.now_price));
        }
        moneyText.setText(getString(R.string.str_lingshi_num, homePage.user.getTicket()));
		// 设置头像
		if (!TextUtils.isEmpty(homePage.user.getPoster())) {
			// A non-empty poster is used as the avatar. Otherwise the large logo is shown.
			userHead.setImageURI(Uri.parse(homePage.user.getPoster()));
		}else {
			userHead.setImageURI(Uri.parse(homePage.user.getLogo_big()));
		}
		// 设置用户名
		userNameText.setText(homePage.user.getNickname());
		userIdText.setText(getString(R.string.txt_id, homePage.user.get_uid()));
		userDescText.setText(homePage.user.getDesc());
		userConstellationText.setText(homePage.user.getConstellation());
		userAgeText.setText(String.valueOf(homePage.user.getAge()));
		// The age text shows a gender icon on its left, chosen by isMan.
		userAgeText.setCompoundDrawablesWithIntrinsicBounds(homePage.user.isMan() ? R.drawable.nan_3x : R.drawable.nv_3x, 0, 0, 0);
		// Only another user's page gets the bottom bar and its follow, chat and call listeners.
		if (!targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
			bottomContainer.setVisibility(View.VISIBLE);
			attentionContainer.setOnClickListener(this);
			attentionImage.setImageResource(homePage.is_followed == 1 ? R.drawable.taren_yiguanzhu : R.drawable.taren_jiaguanzhu);
			attentionButton.setText(homePage.is_followed == 1 ? R.string.has_attention : R.string.attention);
			pmContainer.setOnClickListener(this);

            // When audio_status is anything other than 1, the call entry and its divider are
            // removed.
            if (homePage.audio_status == 1) {
                audioContainer.setOnClickListener(this);
            } else {
                audioContainer.setVisibility(View.GONE);
                findViewById(R.id.divider2).setVisibility(View.GONE);
            }
		}
		pictureNum.setText(String.valueOf(homePage.user.getPicture_count()));
		// Shows how many of the five profile fields counted by countCompletedInfo are filled.
		personalDataNum.setText(String.valueOf(countCompletedInfo()));
		followeesNum.setText(String.valueOf(homePage.user.getFolloweeCount()));
		followersNum.setText(String.valueOf(homePage.user.getFollowerCount()));
        // level_desc is parsed as an integer here. Integer.valueOf throws NumberFormatException if
        // it is not numeric.
        LevelUtil.showLevelIcon(this, levelIconContainer, Integer.valueOf(homePage.user.getLevel_desc()));
	}

	/**
	 * Counts the filled fields out of five. Birth date, blood type and emotional only need to be
	 * non-empty. Occupation and area must be non-empty after trimming, so whitespace-only values
	 * do not count. For example, a birth date, a blood type and an area made of spaces give 2.
	 */
	private int countCompletedInfo() {
		int counter = 0;
		UserEntity userInfo = homePage.user;
		if (!TextUtils.isEmpty(userInfo.getBirth_date()))
			counter++;
		if (!TextUtils.isEmpty(userInfo.getBlood_type()))
			counter++;
		if (!TextUtils.isEmpty(userInfo.getEmotional()))
			counter++;
		if (userInfo.getOccupation() != null
				&& !TextUtils.isEmpty(userInfo.getOccupation().trim()))
			counter++;
		if (userInfo.getArea() != null
				&& !TextUtils.isEmpty(userInfo.getArea().trim()))
			counter++;
		return counter;
	}

	// fragment
	public void initFragments() {
		// Builds the four pages in the order that onClick and HomePagerAdapter rely on. A new
		// Bundle is made for each page, so no two fragments share arguments.
		fragments = new ArrayList<Fragment>();
		Bundle args = new Bundle();
		args.putBoolean("is_personal_pic", true);
		args.putString("userphone", targetUid);
		args.putBoolean("is_show_level", true);
		Fragment fragment = new PicListFragment();
		fragment.setArguments(args);
		fragments.add(fragment);
		args = new Bundle();
		// UserDataFragment receives the same user and tags that onActivityResult later passes in
		// through setUserData.
		args.putParcelable("user", homePage.user);
		args.putStringArrayList("tags", homePage.personal_tags);
		fragment = new UserDataFragment();
		fragment.setArguments(args);
		fragments.add(fragment);
		args = new Bundle();
		args.putBoolean("is_follow", true);
		args.putBoolean("is_in_user_activity", true);
		// The follow lists take the uid from the loaded profile, while the picture page uses
		// targetUid.
		args.putString("userphone", homePage.user.get_uid());
		fragment = new UserListFragment();
		fragment.setArguments(args);
		fragments.add(fragment);
		args = new Bundle();
		args.putBoolean("is_follow", false);
		args.putBoolean("is_in_user_activity", true);
		args.putString("userphone", homePage.user.get_uid());
		fragment = new UserListFragment();
		fragment.setArguments(args);
		fragments.add(fragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 1 with a data intent. The edited user and tags replace those
		// in homePage, then the data page and the header are refreshed. The cast at index 1 relies
		// on initFragments putting UserDataFragment there.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (requestCode == REQUEST_EDIT && data != null) {
					homePage.user = data.getParcelableExtra("user");
					homePage.personal_tags = data.getStringArrayListExtra("tags");
					((UserDataFragment) fragments.get(1)).setUserData(homePage.user, homePage.personal_tags);
					bindUserData();
				}
				break;
		}
	}

	public void playRollAnimation(int scrollY) {
		// Runs rollAnimator for 500 ms and attaches a RollAnimatorListener. rollAnimator must
		// already be assigned before this is called.
		rollAnimator.setDuration(500);
		rollAnimator.addListener(new RollAnimatorListener(this));
		rollAnimator.start();
	}

	private void animateHeight(int from) {
		// Animates an int from the given height to maxHeight and passes each value to
		// HeightUpdateListener. The duration scales with distance at 600 pixels per second: for
		// example, from 1000 with maxHeight 700 gives 500 ms.
		heightAnimator = ValueAnimator.ofInt(from, maxHeight);
		heightAnimator.addUpdateListener(new HeightUpdateListener(this));
		heightAnimator.setDuration((long) ((from - maxHeight) / 600f * 1000));
		heightAnimator.start();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// When the window gains focus while focusHandled is -1, this only logs the visible frame's
		// top and height, the screen height and the pager's measured height.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && focusHandled == -1) {
			Rect outRect = new Rect();
			View rootView = getWindow().getDecorView();
			View contentView = rootView.findViewById(android.R.id.content);
			contentView.getWindowVisibleDisplayFrame(outRect);
			int activityHeight = outRect.bottom - outRect.top;
			Logger.e("jdoe", "top is " + outRect.top);
			Logger.e("jdoe", "activity height is " + activityHeight);
			Logger.e("jdoe", "screen height is " + VersionUtil.getScreenHeight(this));
			Logger.e("jdoe", "view_page height is " + viewPager.getMeasuredHeight());
		}
	}

	/**
	 * Serves the prebuilt fragments. The fixed count of 4 matches the list that initFragments
	 * fills.
	 */
	class HomePagerAdapter extends FragmentPagerAdapter {

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Fragment getItem(int i) {
			return fragments.get(i);
		}
	}

	/**
	 * follow_id is the profile being viewed.
	 */
	public void requestFollow() {
		// Signed in the same way as requestUserHome. The reply comes back under REQUEST_FOLLOW,
		// and onRequestSuccess then updates the button.
		long curUnixTime = HeydoApplication.instance.getServerTimestamp() + ((System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());
		String unixTimeStr = String.valueOf(curUnixTime);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("follow_id", targetUid);
		params.put("guid", DeviceUtils.getGuid());
		String path = SignUtils.sign(ApiUrls.URL_FOLLOW, params, unixTimeStr);
		newRequest().url(path).requestCode(REQUEST_FOLLOW).build().execute();
	}

	public void requestUnfollow() {
		// Sends the same request as requestFollow, but to URL_UNFOLLOW, and the reply comes back
		// under REQUEST_UNFOLLOW.
		long curUnixTime = HeydoApplication.instance.getServerTimestamp() + ((System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());
		String unixTimeStr = String.valueOf(curUnixTime);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("follow_id", targetUid);
		params.put("guid", DeviceUtils.getGuid());
		String path = SignUtils.sign(ApiUrls.URL_UNFOLLOW, params, unixTimeStr);
		newRequest().url(path).requestCode(REQUEST_UNFOLLOW).build().execute();
	}
}
