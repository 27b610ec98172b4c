/*
 * Full-screen pager over a list of picture URLs passed in the intent, opened at a given index.
 * Each page is a PictureFragment built from one URL. A page-change listener keeps a 1-based
 * counter in step with the pager. The download icon hands the current index to PictureViewTracker.
 * An ACTION_CLOSE_PHOTO broadcast closes the screen. Its receiver is registered at the end of
 * onCreate and unregistered in onDestroy.
 */
package com.jt.iwala.find.audio.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.find.picture.gesture_imageview.MoveAnimation;
import com.jt.iwala.picture.PictureViewTracker;
import com.jt.iwala.ui.widget.MultiTouchViewPager;

import java.util.List;

public class AudioPictureViewActivity extends BaseActivity implements View.OnClickListener{

    public static final String KEY_PHOTOS_POSITION = "photos_position";
    private MultiTouchViewPager viewPager;
    private View downloadIcon;
    private TextView curPhotoPosition, totalPhotoNumber;
    private View topLayout;
    /**
     * Built from the same URL list, so the pager index maps directly to the picture that gets
     * saved.
     */
    private PictureViewTracker pictureHelper;
    private AnimatorSet showAnimator, hideAnimator;
    private MoveAnimation currentPhotoView;
    private View pendingView = null;
    private List<String> pictureUrls;
    private int picPosition;
    /**
     * Lets other parts of the app close this viewer by sending ACTION_CLOSE_PHOTO.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent.getAction().equals(Constants.AgoraActions.ACTION_CLOSE_PHOTO)){
        		finish();
        	}
        }
    };
    private long timestamp = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_view_picture_detail);
        viewPager = (MultiTouchViewPager) findViewById(R.id.image_pager);
        downloadIcon = findViewById(R.id.download_icon);
        curPhotoPosition = (TextView) findViewById(R.id.cur_photo_position);
        totalPhotoNumber = (TextView) findViewById(R.id.total_photo_number);
        topLayout = findViewById(R.id.top_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        Intent intent=getIntent();
        // Callers must pass this string list. The size() calls below assume it is not null.
        pictureUrls = intent.getStringArrayListExtra("picture_url");
        Logger.e("tester", pictureUrls.size() +"---");
        // 0-based index of the first picture shown; defaults to the first.
        picPosition = intent.getIntExtra("pic_position", 0);
        pictureHelper = new PictureViewTracker(this, pictureUrls);
        // The counter is 1-based: index 2 of 5 shows "3" and "/5". It is set here rather than left
        // to onPageSelected for the initial page.
        curPhotoPosition.setText(String.valueOf(picPosition + 1));
        totalPhotoNumber.setText("/" + pictureUrls.size());

        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadPhoto();
            }
        });

        // The adapter reads pictureUrls, so the list must be loaded before this line.
        final PictureFragmentAdapter pictureFragmentAdapter = new PictureFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pictureFragmentAdapter);
        // Of these callbacks only onPageSelected does work. It keeps the 1-based counter in step
        // with the page now shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                curPhotoPosition.setText(String.valueOf(position + 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Jumps straight to the requested page with no scroll animation.
        showPhoto(picPosition);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AgoraActions.ACTION_CLOSE_PHOTO);
        // This registration is paired with the unregisterReceiver call in onDestroy.
        registerReceiver(closeReceiver, filter);
    }

    public void showPhoto(int idxOfPicture) {
        viewPager.setCurrentItem(idxOfPicture, false);
    }

    private void downloadPhoto() {
        // Passes the total count and the 0-based index of the page now shown.
        pictureHelper.downLoadAtNum(pictureUrls.size(), viewPager.getCurrentItem());
        Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
    }

    private void clearUi() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
    		case R.id.btn_back:
    			finish();
    		break;
    		default :
    		break;
        }
    }

    /**
     * Slides topLayout from 44dp above its place (converted to pixels) down to 0 over 300 ms. The
     * set is built on the first call and reused afterwards.
     */
    private void showTopBar() {
        if (showAnimator == null) {
            ObjectAnimator fadein = ObjectAnimator.ofFloat(topLayout, "translationY", -VersionUtil.dip2px(this, 44.0F), 0.0F);
            fadein.start();
            showAnimator = new AnimatorSet();
            showAnimator.playTogether(fadein);
            showAnimator.setDuration(300);
        }
        showAnimator.start();
    }

    private void hideTopBar() {
        if (hideAnimator == null) {
            // Mirror of showTopBar: slides from 0 up to -44dp over 300 ms, with a set built once
            // and reused.
            ObjectAnimator fadein = ObjectAnimator.ofFloat(topLayout, "translationY", 0.0F, -VersionUtil.dip2px(this, 44.0F));
            fadein.start();
            hideAnimator = new AnimatorSet();
            hideAnimator.playTogether(fadein);
            hideAnimator.setDuration(300);
        }
        hideAnimator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Android throws IllegalArgumentException for a receiver that was never registered, so
        // this must stay paired with onCreate.
        unregisterReceiver(closeReceiver);
    }

    /**
     * One page per URL. FragmentPagerAdapter calls getItem only when the fragment for a position
     * is not already held by the FragmentManager.
     */
    class PictureFragmentAdapter extends FragmentPagerAdapter{

        public PictureFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Bundle args = new Bundle();
            // The fragment receives its URL under the "picture_url" argument key.
            args.putString("picture_url", pictureUrls.get(i));
            Fragment fragment = new PictureFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pictureUrls.size();
        }
    }

	/**
	 * The layout is set in onCreate, so these BaseActivity hooks carry no values.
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
	protected void initViews(View v) {
	}

	@Override
	protected void initData() {
	}
}
