/*
 * Full-screen pager over a list of picture URLs passed in the "picture_url" extra, opening at the
 * "pic_position" index. Each page is a PictureFragment built by PicturePagerAdapter. The page
 * listener keeps currentPosition and the "n" counter in step with the visible page. The download
 * icon hands that index to PictureViewTracker. An ACTION_CLOSE_PICTURE broadcast closes the
 * screen, and onDestroy unregisters that receiver and stops the tracker.
 */
package com.jt.iwala.audio.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.find.audio.ui.PictureFragment;
import com.jt.iwala.picture.PictureViewTracker;
import com.jt.iwala.find.picture.gesture_imageview.MoveAnimation;
import com.jt.iwala.ui.widget.MultiTouchViewPager;

import java.util.List;

/**
 * 类描述：查看大图
 */
public class AudioPictureViewActivity extends BaseActivity implements View.OnClickListener {
	public static final String PHOTOS_POSITION_KEY = "photos_position";
	private MultiTouchViewPager viewPager;
	private View downloadIcon;
	TextView positionText;
	private TextView totalText;
	private List<String> pictureUrls;
	private View topLayout;
	private AnimatorSet hideTopAnimator;
	private AnimatorSet showTopAnimator;
	private View emptyView = null;
	/**
	 * Zero-based index of the visible page. It is shared by the page listener and the download
	 * click, and shown one-based.
	 */
	private int currentPosition;
	private MoveAnimation imageState;
	private long lastClickTime = 0L;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_view_picture_detail);
		viewPager= (MultiTouchViewPager) findViewById(R.id.image_pager);
		downloadIcon=findViewById(R.id.download_icon);
		positionText= (TextView) findViewById(R.id.cur_photo_position);
		totalText= (TextView) findViewById(R.id.total_photo_number);
		topLayout = findViewById(R.id.top_layout);
		findViewById(R.id.btn_back).setOnClickListener(this);
		Intent intent=getIntent();
		// The caller must supply this list, because the size() calls that follow dereference it.
		pictureUrls= intent.getStringArrayListExtra("picture_url");
		Logger.e("zhangsan",pictureUrls.size()+"---");
		currentPosition= intent.getIntExtra("pic_position", 0);
		// Created before the download listener that uses it is attached.
		pictureViewTracker = new PictureViewTracker(this, pictureUrls);
	// The counter is one-based. Index 0 of five pictures shows "1" next to "/5".
	positionText.setText(String.valueOf(currentPosition+1));
		totalText.setText("/"+pictureUrls.size());
		downloadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the list size and the current index. The toast below follows the call
				// directly, without checking any outcome.
				pictureViewTracker.downLoadAtNum(pictureUrls.size(), currentPosition);
				Toast.makeText(AudioPictureViewActivity.this, "已保存到相册", Toast.LENGTH_SHORT).show();
			}
		});
		viewPager.setAdapter(new PicturePagerAdapter(getSupportFragmentManager()));
		// Updating currentPosition here makes a later download target the page now on screen.
		viewPager.addOnPageChangeListener(new MultiTouchViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				positionText.setText(String.valueOf(position + 1));
				currentPosition = position;
			}
		});
		// Jumps without animation, and only after the adapter is set, so the start index maps to a
		// real page.
		setCurrentPage(currentPosition);
		IntentFilter filter = new IntentFilter();
		filter.addAction(AgoraActions.ACTION_CLOSE_PICTURE);
		// Registered here and unregistered in onDestroy, so the pair must stay together.
		registerReceiver(closeReceiver, filter);
	}
	
	public void setCurrentPage(int position) {
		viewPager.setCurrentItem(position, false);
	}

	final void initViews() {
		
	}

	private void initListeners() {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
				finish();
				break;
		}
	}

	/**
	 * getItem builds a fresh PictureFragment for a position, carrying that URL under
	 * "picture_url". getCount returns the number of URLs.
	 */
	class PicturePagerAdapter extends FragmentStatePagerAdapter{

		public PicturePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			Bundle bundle=new Bundle();
			bundle.putString("picture_url", pictureUrls.get(position));
			Fragment fragment = new PictureFragment();
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return pictureUrls.size();
		}
	}
	/**
	 * Lets other components close this viewer by broadcasting ACTION_CLOSE_PICTURE.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private PictureViewTracker pictureViewTracker;

	private void showTopBar() {
		if (showTopAnimator == null) {
			ObjectAnimator showTopBar = ObjectAnimator.ofFloat(topLayout, "translationY",
					(-VersionUtil.dip2px(this, 44f)), 0);
			showTopBar.start();
			showTopAnimator = new AnimatorSet();
			showTopAnimator.playTogether(showTopBar);
			showTopAnimator.setDuration(300);
		}
		showTopAnimator.start();
	}

	private void hideTopBar() {
		if (hideTopAnimator == null) {
			ObjectAnimator hideTopBar = ObjectAnimator.ofFloat(topLayout, "translationY", (0),
					(-VersionUtil.dip2px(this, 44f)));
			hideTopBar.start();
			hideTopAnimator = new AnimatorSet();
			hideTopAnimator.playTogether(hideTopBar);
			hideTopAnimator.setDuration(300);
		}
		hideTopAnimator.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeReceiver);
		pictureViewTracker.stop();
		pictureViewTracker.cancelTimer();
	}
}
