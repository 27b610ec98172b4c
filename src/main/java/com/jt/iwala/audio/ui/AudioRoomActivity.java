/*
 * Call screen that wires its control buttons, listens for twelve call-related broadcast actions,
 * and creates an AudioHelper with itself as the callback. Button taps go to onClick, where only
 * the minimize button triggers an action, starting AudioPlayer playback with no finish listener.
 * The broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.jt.iwala.audio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.audio.presents.AudioPlayer;
import com.jt.iwala.find.audio.presents.callback.AudioCallback;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.data.model_new.UserEntity;

/**
 * Call screen. It listens for call-state broadcasts and acts as the AudioCallback passed to
 * AudioHelper.
 */
public class AudioRoomActivity extends BaseActivity implements View.OnClickListener, AudioCallback {
	private View muteButton;//静音
	private View closeMicButton;//麦克风
	private View hangFreeButton;//免提
	private View minimizeButton;//最小化
	private View chargeButton;//充值中心

	private View answerButtonTemp;

	private View hangUpButton;//挂断电话
	private View answerButton;//接听电话
	private boolean connected;
	private static final int CALL_REQUEST_CODE = 1;
	private static final int ANSWER_REQUEST_CODE = 2;
	private AudioHelper audioHelper;

	UserEntity currentUser;
	private String roomTag;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.window_audio_room);
		initButtons();
		// Read from the application; assumes a logged-in user, since the getters are chained.
		currentUser = HeydoApplication.instance.getUserInfo().getUser();
		roomTag = "zhangsan22sui";
		// Registered before the AudioHelper exists; onDestroy must unregister it.
		registerCallReceiver();
        // This activity is both the Context and the AudioCallback passed to AudioHelper.
        audioHelper=new AudioHelper(this,this);
	}

	private void initButtons() {
		muteButton = findViewById(R.id.button_mute);
		closeMicButton = findViewById(R.id.button_close_mic);
		hangFreeButton = findViewById(R.id.button_hang_free);
		minimizeButton = findViewById(R.id.button_minimize);
		chargeButton = findViewById(R.id.button_charge);

		hangUpButton = findViewById(R.id.button_hang_up);
		answerButton = findViewById(R.id.button_answer);

		muteButton.setOnClickListener(this);
		closeMicButton.setOnClickListener(this);
		hangFreeButton.setOnClickListener(this);
		minimizeButton.setOnClickListener(this);
		chargeButton.setOnClickListener(this);
		hangUpButton.setOnClickListener(this);
		answerButton.setOnClickListener(this);
	}

	@Override
	public void onRequestSuccess(int requestId, String data) {
		super.onRequestSuccess(requestId, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_minimize:
				// Passes a null listener, so nothing here is notified when playback ends.
				AudioPlayer.play(this, null);
				break;
			// Every other button reaches this branch and does nothing in this method.
			default:
				break;
		}
	}

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private void registerCallReceiver() {
		// The filter carries twelve AgoraActions, covering speaker, busy, refused, connect,
		// hang-up, off-hook, invite, self-busy and charge events.
		IntentFilter filter = new IntentFilter();
		filter.addAction(AgoraActions.ACTION_SPEAKER);
		filter.addAction(AgoraActions.ACTION_CALL_BUSY);
		filter.addAction(AgoraActions.ACTION_CALL_REFUSED);
		filter.addAction(AgoraActions.ACTION_CALL_CONNECTED);
		filter.addAction(AgoraActions.ACTION_CALL_CONNECTING);
		filter.addAction(AgoraActions.ACTION_CALL_HANG_UP);
		filter.addAction(AgoraActions.ACTION_CALL_ABNORMAL_HANG_UP);
		filter.addAction(AgoraActions.ACTION_CALL_OFF_HOOK);
		filter.addAction(AgoraActions.ACTION_CALL_ABNORMAL_OFF_HOOK);
		filter.addAction(AgoraActions.ACTION_CALL_INVITE);
		filter.addAction(AgoraActions.ACTION_SELF_BUSY);
		filter.addAction(AgoraActions.ACTION_CHARGE);
		registerReceiver(callReceiver, filter);
	}

	@Override
	public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status, String data) {
		super.onRequestFailed(requestId, status, data);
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
	protected void initViews(View view) {

	}

	@Override
	protected void initData() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreate.
		unregisterReceiver(callReceiver);
	}



}
