/*
 * Hosts the message centre screen. onCreate sets the layout and calls initData, which routes the
 * back button and the new-fans entry to onClick and places a PrivateMessageFragment in the
 * pm_layout container.
 */
package com.jt.iwala.message.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backButton;
	/**
	 * Filled in onCreate with a private-message fragment followed by a fans fragment.
	 */
	private List<Fragment> fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragments = new ArrayList<>();
		setContentView(R.layout.activity_message);
		setupViews();
		FansFragment fansFragment = new FansFragment();
		PrivateMessageFragment privateMessageFragment = new PrivateMessageFragment();
		fragments.add(privateMessageFragment);
		fragments.add(fansFragment);
		// Called after setContentView, because initData looks up its views in that layout.
		initData();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		// Back closes the screen, and the new-fans container opens the fans list through
		// IntentUtils.
		switch (v.getId()) {
		case R.id.img_message_back:
			finish();
			break;
		case R.id.goto_new_fans_container:
			openFansList();
			break;

		}
	}

	private void openFansList() {
		IntentUtils.toNewFans(this);
	}

	private void setupViews() {

	}

	/**
	 * The layout comes from setContentView in onCreate, and the views are wired in initData, so
	 * these hooks return -1 and null.
	 */
	@Override protected int getLayoutId() {
		return -1;
	}

	@Override protected String getTitleText() {
		return null;
	}

	@Override protected void initViews(View rootView) {

	}

	@Override protected void initData() {
		// Both clicks go to this activity's onClick. replace swaps in a fresh
		// PrivateMessageFragment each time initData runs.
		findViewById(R.id.img_message_back).setOnClickListener(this);
		findViewById(R.id.goto_new_fans_container).setOnClickListener(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.pm_layout, new PrivateMessageFragment()).commit();
	}
}
