/*
 * Shows a user profile screen for the uid passed as the "userphone" extra, or for the signed-in
 * user when no extra is given. onCreate resolves that uid, builds the pull-to-zoom header, zoom
 * image and paged content in initViews, then sends a signed home-page request. onRequestSuccess
 * parses the reply into homePage, and bindUserData fills the header, builds the four tab fragments
 * and, on another user's page, wires the follow and private-message bar. Follow and unfollow
 * replies come back through the same callback and flip homePage.is_followed. The follow, chat and
 * edit paths can only start after a successful first load has set homePage.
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

import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.im.ui.IMActivity;
import com.jt.iwala.personal.entity.HomePageEntity;
import com.jt.iwala.personal.widget.PullToZoomScrollViewEx;
import com.jt.iwala.find.picture.ui.PicListFragment;
import com.jt.iwala.util.SignUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One listener serves every clickable view on the screen, and onClick tells them apart by view id.
 */
public class UserHomeActivity3 extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initData() {

    }

    private LinearLayout tabContainer;
	private ViewPager viewPager;
	private TextView nameText;
	private TextView audioStatusText;
	private TextView audioPriceText;
	private TextView moneyText;
	private View audioStatusLayout;

	private TextView idText;
	private TextView descText;
	private TextView constellationText;
	private TextView genderText;

	private UserEntity user;
	private List<Fragment> fragments;

	/**
	 * 352dp converted to pixels in initViews; animateZoomBack animates back to this height and
	 * uses it to work out its duration.
	 */
	int zoomHeight;
	private int minHeaderHeight;
	/**
	 * The uid the page shows; it is compared with the signed-in uid to decide between own-profile
	 * mode (edit button) and other-user mode (bottom bar).
	 */
	private String targetUid;
	/**
	 * Stays null until a load reply parses successfully; bindUserData and the follow, chat and
	 * edit handlers all read from it.
	 */
	private HomePageEntity homePage;
	SimpleDraweeView zoomImage;
	PullToZoomScrollViewEx scrollView;
	private SimpleDraweeView avatarImage;
	private View bottomContainer;
	private View attentionContainer;
	private View pmContainer;
	private View audioContainer;
	private View headerDivider;
	private ImageView attentionImage;
	private TextView attentionButton;

	/**
	 * onWindowFocusChanged resizes the pager only while this is -1, and nothing in this class
	 * assigns it again, so the resize repeats on every focus gain.
	 */
	private int layoutState = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_home_activity4);
		// Extras can be missing, for example when the screen is opened with a bare intent;
		// targetUid then stays null and the next check fills it.
		if (getIntent().getExtras() != null) {
			targetUid = getIntent().getExtras().getString("userphone");
		}

		// A null uid, whether the extra or the whole bundle is missing, falls back to the
		// signed-in user, so the screen opens in own-profile mode.
		if (targetUid == null) {
			targetUid = HeydoApplication.instance.getUserInfo().getUser().get_uid();
		}
		// initViews reads targetUid, so it must run after targetUid is resolved.
		initViews();

		loadUserHome();

	}

	ObjectAnimator scrollAnimator;
	ValueAnimator zoomAnimator;

	// 请求类型定义
	private final int requestLoad = 1;
	private final int requestFollow = 2;
	private final int requestUnfollow = 3;
	/**
	 * requestEdit shares the value 1 with requestLoad without clashing, because it only reaches
	 * onActivityResult, never onRequestSuccess.
	 */
	private final int requestEdit = 1;

	private void loadUserHome() {
		long currtime = System.currentTimeMillis();
		// getLastLaunchTime is subtracted from currtime / 1000, so it is read as seconds. The
		// request timestamp is the server time plus the seconds elapsed since then: server 1000,
		// launch 5000, now 5030 s gives "1030".
		long timeInterval = currtime / 1000 - HeydoApplication.instance.getLastLaunchTime();
		long currstamp = HeydoApplication.instance.getServerTimestamp() + timeInterval;
		String timestamp = String.valueOf(currstamp);
		Map<String, String> md5Map = new HashMap<String, String>();
		md5Map.put("uid", targetUid);
		md5Map.put("guid", DeviceUtils.getGuid());
		md5Map.put("need_follow", "1");
		// SignUtils builds the signed URL from the endpoint, these parameters and the timestamp;
		// need_follow asks for is_followed in the reply.
		String url = SignUtils.sign(ApiUrls.USER_HOME, md5Map, timestamp);
		newRequest().url(url).requestCode(requestLoad).build().execute();
	}

	@Override
	public void onRequestSuccess(int code, String message) {
		super.onRequestSuccess(code, message);

		switch (code) {
		case requestLoad:// 加载用户数据
			// If parsing returns null, nothing is bound, the screen keeps its empty views and the
			// follow and chat listeners are never set.
			dismissLoading();
			homePage = ResponseParser.parseHomePage(message);
			if (homePage != null) {
				bindUserData();
			}
			break;
		case requestFollow: // 关注
			// homePage is non-null here because the attention click that sends follow or unfollow
			// is only wired in bindUserData, after a load succeeded.
			homePage.is_followed = 1;
			attentionImage.setImageResource(R.drawable.taren_yiguanzhu);
			attentionButton.setText(R.string.has_attention);
			break;
		case requestUnfollow: // 取消关注
			homePage.is_followed = 0;
			attentionImage.setImageResource(R.drawable.taren_jiaguanzhu);
			attentionButton.setText(R.string.attention);

			break;
		}
	}

	private void initViews() {

		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll);
		// Inflated with no parent and handed to scrollView in setScrollContentView, so its layout
		// params come from that container.
		View contView = getLayoutInflater().inflate(R.layout.layout_user_home_viewpager, null);

		viewPager = (ViewPager) contView.findViewById(R.id.view_pager);
		zoomImage = (SimpleDraweeView) getLayoutInflater().inflate(R.layout.layout_user_home_head_image, null);
		// For example, 352dp on a 3x-density screen is 1056 px.
		zoomHeight = VersionUtil.dip2px(this, 352);

		// 最小顶部导航栏的高度是50dp
		minHeaderHeight = VersionUtil.dip2px(this, 50);

		View header = getLayoutInflater().inflate(R.layout.layout_user_home_header_vire, null);
		// 个人信息事件绑定
		header.findViewById(R.id.back_button).setOnClickListener(this);

		// 主播收费部分事件绑定
		audioStatusLayout = header.findViewById(R.id.audio_status_layout);
		audioStatusText = (TextView) header.findViewById(R.id.audio_status);
		audioPriceText = (TextView) header.findViewById(R.id.audio_price);
		moneyText = (TextView) header.findViewById(R.id.money_num);
		audioStatusLayout.setOnClickListener(this);

		nameText = (TextView) header.findViewById(R.id.user_name);
		idText = (TextView) header.findViewById(R.id.user_id);
		constellationText = (TextView) header.findViewById(R.id.user_constellatory);
		descText = (TextView) header.findViewById(R.id.user_desc);
		genderText = (TextView) header.findViewById(R.id.user_gender);

		// 页面切换事件绑定
		contView.findViewById(R.id.picture_tab).setOnClickListener(this);
		contView.findViewById(R.id.personal_data_tab).setOnClickListener(this);
		contView.findViewById(R.id.followees_tab).setOnClickListener(this);
		contView.findViewById(R.id.followers_tab).setOnClickListener(this);

		// 编辑按钮事件绑定
		View editButton = header.findViewById(R.id.btn_edit);
		// The edit button only shows on the signed-in user's own page; its click still goes
		// through onClick, which also requires homePage.
		if (!targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
			editButton.setVisibility(View.GONE);

		}
		header.findViewById(R.id.btn_edit).setOnClickListener(this);

		// 设置可伸缩的顶部导航条
		scrollView.setHeaderView(header);
		scrollView.setScrollContentView(contView);
		scrollView.setZoomView(zoomImage);

		// 底部view绑定事件
		bottomContainer = findViewById(R.id.bottom_container);
		attentionContainer = findViewById(R.id.user_home_attention_container);
		pmContainer = findViewById(R.id.user_home_pm_container);
		audioContainer = findViewById(R.id.user_home_audio_container);

		attentionImage = (ImageView) findViewById(R.id.user_home_attention_img);
		attentionButton = (TextView) findViewById(R.id.user_home_attention_button);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			onBackPressed();
			break;
		case R.id.user_home_attention_container: // 关注
			// The current is_followed value picks the request, and only the reply in
			// onRequestSuccess updates the flag and icon, so a tap before the reply arrives sends
			// the same request again.
			if (homePage.is_followed == 1) {// 取消关注
				unfollowUser();
			} else {
				followUser();
			}
			break;
		case R.id.user_home_pm_container: // 私聊
			Intent intent = new Intent(this, IMActivity.class);
			intent.putExtra("peer_info", (Serializable) homePage.user);
			intent.putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
			startActivity(intent);
			break;
		case R.id.btn_edit: // 编辑
			// Guards taps before the first load; the result comes back to onActivityResult with
			// requestEdit.
			if (homePage != null) {
				Intent personEditIntent = new Intent(this, PersonEditActivity.class);
				personEditIntent.putExtra("user", (Parcelable) homePage.user);
				personEditIntent.putStringArrayListExtra("tags", homePage.personal_tags);
				this.startActivityForResult(personEditIntent, requestEdit);
			}
			break;

		case R.id.picture_tab:
			// Tab indexes 0 to 3 match the order in which setupFragments adds pictures, personal
			// data, followees and followers.
			viewPager.setCurrentItem(0);
			// 图片
			break;
		case R.id.personal_data_tab:
			viewPager.setCurrentItem(1);
			// 个人详细信息
			break;
		case R.id.followees_tab:
			viewPager.setCurrentItem(2);
			// 关注的人
			break;
		case R.id.followers_tab:
			viewPager.setCurrentItem(3);
			// 关注者
			break;
		}
	}

	/**
	 * 绑定用户数据到界面
	 */
	private void bindUserData() {
		// The price and diamond texts are filled only when audio_status is 1; otherwise they keep
		// whatever the layout holds.
		if (homePage.audio_status == 1) {
			audioPriceText.setVisibility(View.VISIBLE);
			audioStatusText.setVisibility(View.VISIBLE);
			audioPriceText.setText(getString(R.string.str_audio_price, homePage.audio.now_price));
			moneyText.setText(getString(R.string.str_lingshi_num, homePage.user.getDiamond()));
		}

		// The poster is used when it is non-empty; otherwise the zoom header falls back to the
		// large logo.
		if (!TextUtils.isEmpty(homePage.user.getPoster())) { // 使用poster
			zoomImage.setImageURI(Uri.parse(homePage.user.getPoster()));
		} else { // 使用大图
			zoomImage.setImageURI(Uri.parse(homePage.user.getLogo_big()));
		}
		nameText.setText(homePage.user.getNickname());
		// 加id
		idText.setText(getString(R.string.txt_id, homePage.user.get_uid()));
		descText.setText(homePage.user.getDesc());

		constellationText.setText(homePage.user.getConstellation());

		/**
		 * 性别
		 */
		genderText.setText(String.valueOf(homePage.user.getAge()));
		// genderText shows the age, and its background shows the gender.
		genderText.setBackgroundResource(homePage.user.isMan() ? R.drawable.nan_quan : R.drawable.nv_quan);
		// 星座
		constellationText.setText(homePage.user.getConstellation());

		// 加载viewpager+fragments
		setupFragments();
		// The adapter is created only after setupFragments fills the list, because getItem indexes
		// fragments directly.
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

		// 如果是其他用户的页面
		if (!targetUid.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
			// 设置主播功能容器显示
			bottomContainer.setVisibility(View.VISIBLE);
			// These listeners are wired only for another user's page, so on one's own page the
			// attention and chat containers ignore clicks.
			attentionContainer.setOnClickListener(this);
			attentionImage.setImageResource(homePage.is_followed == 1 ? R.drawable.taren_yiguanzhu : R.drawable.taren_jiaguanzhu);
			attentionButton.setText(homePage.is_followed == 1 ? R.string.has_attention : R.string.attention);
			pmContainer.setOnClickListener(this);
			// 如果是主播
			if (homePage.audio_status == 1) {
				// For a user whose audio_status is 1 the audio entry stays visible; otherwise it
				// and the divider before it are hidden.
				audioContainer.setOnClickListener(this);
			} else { // 不是主播
				audioContainer.setVisibility(View.GONE);
				findViewById(R.id.divider2).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * The order of the list matters: the tab clicks, getCount and the fragments.get(1) cast in
	 * onActivityResult all assume pictures, data, followees, followers.
	 */
	public void setupFragments() {
		fragments = new ArrayList<Fragment>();

		Bundle bundle = new Bundle();
		bundle.putBoolean("is_personal_pic", true);
		// The picture tab gets targetUid, while the two user-list tabs below use the uid from the
		// loaded homePage.user.
		bundle.putString("userphone", targetUid);
		bundle.putBoolean("is_show_level", true);
		fragments.add(new PicListFragment());
		fragments.get(0).setArguments(bundle);

		bundle = new Bundle();
		bundle.putParcelable("user", homePage.user);
		bundle.putStringArrayList("tags", homePage.personal_tags);
		UserDataFragment fragment = new UserDataFragment();
		fragment.setArguments(bundle);
		fragments.add(fragment);

		// 关注的人 (tab 2) and 关注者 (tab 3)
		bundle = new Bundle();
		bundle.putBoolean("is_follow", true);
		bundle.putBoolean("is_in_user_activity", true);
		bundle.putString("userphone", homePage.user.get_uid());
		UserListFragment followFragment = new UserListFragment();
		followFragment.setArguments(bundle);
		fragments.add(followFragment);

		bundle = new Bundle();
		bundle.putBoolean("is_follow", false);
		bundle.putBoolean("is_in_user_activity", true);
		bundle.putString("userphone", homePage.user.get_uid());
		UserListFragment followerFragment = new UserListFragment();
		followerFragment.setArguments(bundle);
		fragments.add(followerFragment);
	}

	/**
	 * getCount() returns 4, matching the four fragments built in setupFragments. getItem(position)
	 * indexes that list.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// This must stay equal to the size of the list built in setupFragments, or getItem
			// would index past it.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestEdit: // 个人数据修改完成
			// A null data intent, such as returning from the editor without setting a result,
			// leaves the current user and tags unchanged.
			if (requestCode == requestEdit && data != null) {
				// fragments.get(1) exists here because the edit screen can only be opened after
				// bindUserData has run setupFragments.
				homePage.user = data.getParcelableExtra("user");
				homePage.personal_tags = data.getStringArrayListExtra("tags");
				// 修改后刷新数据
				((UserDataFragment) fragments.get(1)).setUserData(homePage.user, homePage.personal_tags);
			}
			break;
		}
	}

	public void animateScrollTo(int y) {
		// With a single value, the animator starts from the view's current scrollY and animates to
		// y over 500 ms.
		scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", new int[] { y });
		scrollAnimator.setDuration(500);
		scrollAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		scrollAnimator.start();

	}

	private void animateZoomBack(int from) {
		// Runs from the pulled height down to the resting zoomHeight.
		zoomAnimator = ValueAnimator.ofInt(from, zoomHeight);
		zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (int) valueAnimator.getAnimatedValue();
				// Clamps interpolated values below zoomHeight to zoomHeight, which can happen when
				// an interpolator overshoots.
				if (value < zoomHeight) {
					value = zoomHeight;
				}

				float viewHeight = zoomHeight - value;
				float scale = viewHeight / (float) zoomHeight;
				zoomImage.setPivotX(VersionUtil.getScreenHeight(UserHomeActivity3.this) / 2f);
				zoomImage.setPivotY(value);
				zoomImage.setScaleX(scale);
				zoomImage.setScaleY(scale);
			}
		});
		// Duration scales with distance at 600 px per second: from 1356 with zoomHeight 1056 gives
		// 300 / 600 × 1000 = 500 ms. from must not be below zoomHeight, since
		// ValueAnimator.setDuration throws IllegalArgumentException on a negative value.
		zoomAnimator.setDuration((long) ((from - zoomHeight) / 600f * 1000f)); // 比值乘以常量动画对应的距离
		zoomAnimator.start();
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Window focus comes after layout, so the visible display frame is only measured here once
		// the window is attached.
		if (hasFocus && layoutState == -1) {
			Rect rect = new Rect();
			getWindow().getDecorView().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);
			// The visible frame excludes the status bar, so with bottom 1920 and top 75 the pager
			// gets 1845 px, one screen of content below the header.
			int usableHeight = rect.bottom - rect.top;
			Logger.e("userhome", "top is " + rect.top);
			Logger.e("userhome", "activity height is " + usableHeight);
			Logger.e("userhome", "screen height is " + VersionUtil.getScreenHeight(this));
			// reset content height
			RelativeLayout.LayoutParams contentViewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
			// The cast assumes the pager's parent in the inflated content layout is a
			// RelativeLayout; any other parent throws ClassCastException.
			contentViewParams.height = usableHeight;

			viewPager.setLayoutParams(contentViewParams);

		}
	}

	/**
	 * 发起关注
	 */
	public void followUser() {
		long currtime = System.currentTimeMillis();
		long timeInterval = currtime / 1000 - HeydoApplication.instance.getLastLaunchTime();
		long currstamp = HeydoApplication.instance.getServerTimestamp() + timeInterval;
		String timestamp = String.valueOf(currstamp);
		Map<String, String> map = new HashMap<String, String>();
		// Signed the same way as loadUserHome, but with a timestamp computed at call time, so each
		// request carries a fresh timestamp.
		map.put("follow_id", targetUid);
		map.put("guid", DeviceUtils.getGuid());
		String urlUpload = SignUtils.sign(ApiUrls.FOLLOW, map, timestamp);
		// Follow and unfollow target targetUid as follow_id.
		newRequest().url(urlUpload).requestCode(requestFollow).build().execute();
	}

	/**
	 * 取消关注
	 */
	public void unfollowUser() {
		long currtime = System.currentTimeMillis();
		long timeInterval = currtime / 1000 - HeydoApplication.instance.getLastLaunchTime();
		long currstamp = HeydoApplication.instance.getServerTimestamp() + timeInterval;
		String timestamp = String.valueOf(currstamp);
		Map<String, String> map = new HashMap<String, String>();
		map.put("follow_id", targetUid);
		map.put("guid", DeviceUtils.getGuid());
		String urlUpload = SignUtils.sign(ApiUrls.UNFOLLOW, map, timestamp);
		newRequest().url(urlUpload).requestCode(requestUnfollow).build().execute();
	}

    @Override
    protected void initViews(View view) {

    }
}
