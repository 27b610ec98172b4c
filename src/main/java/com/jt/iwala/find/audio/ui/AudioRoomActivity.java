/*
 * Voice room screen. onCreate finds the control buttons, loads the logged-in user, registers a
 * call-event receiver and creates an AudioHelper. All buttons share one click handler, in which
 * only minimize does any work: it plays the recording held by AudioMediaUtils. The receiver
 * listens for twelve call actions, and only an invite acts on them by showing its channel and
 * account extras and playing a ring. The receiver is registered in onCreate and unregistered in
 * onDestroy, so the two calls stay paired.
 */
package com.jt.iwala.find.audio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.find.audio.presents.callback.AudioCallback;

//语音房间
public class AudioRoomActivity extends BaseActivity implements View.OnClickListener,AudioCallback{

	private static final int CODE_CALL_START = 1;
	private static final int CODE_CALL_END = 2;
	private View muteButton;
	private View micCloseButton;
	private View hangFreeButton;
	private View minimizeButton;
	private View chargeButton;
	private View hangUpButton;
	private View answerButton;
	private View extraButton;
	private boolean isInCall;
	UserEntity currentUser; //当前登录用户的用户信息
	private String channelKey;
	private AudioHelper audioHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.window_audio_room);
		initViews();

		// Read from the application state, so a logged-in user is required before this screen
		// opens.
		currentUser = HeydoApplication.instance.getUserInfo().getUser();//当前登录用户的用户信息
		channelKey = "testerchannel";
		// Registered before AudioHelper is created, so broadcasts can arrive from then on.
		registerCallReceiver();
		// The activity passes itself for both arguments, as a Context and as the AudioCallback it
		// implements.
		audioHelper = new AudioHelper(this, this);
	}

	private void initViews(){
		muteButton = findViewById(R.id.button_mute);
		micCloseButton = findViewById(R.id.button_close_mic);
		hangFreeButton = findViewById(R.id.button_hang_free);
		minimizeButton = findViewById(R.id.button_minimize);
		chargeButton = findViewById(R.id.button_charge);
		hangUpButton = findViewById(R.id.button_hang_up);
		answerButton = findViewById(R.id.button_answer);
		// Every assigned button goes to the same onClick, which dispatches on the view id.
		muteButton.setOnClickListener(this);
		micCloseButton.setOnClickListener(this);
		hangFreeButton.setOnClickListener(this);
		minimizeButton.setOnClickListener(this);
		chargeButton.setOnClickListener(this);
		// extraButton is not looked up in initViews and stays null, so this guard stops the
		// listener call from throwing.
		if (extraButton != null)
		{
			extraButton.setOnClickListener(this);
		}
		hangUpButton.setOnClickListener(this);
		answerButton.setOnClickListener(this);
	}

	@Override
	public void onRequestSuccess(int request, String data){
		super.onRequestSuccess(request, data);
	}

	@Override
	public void onClick(View v){
		// Only the minimize id is handled; every other button falls through to default.
		switch (v.getId()){
			case R.id.button_minimize: //点击最小化
                // A null listener means no callback when playback ends.
                AudioMediaUtils.playRecording(AudioRoomActivity.this,null);
				break;
			default:
				break;
		}
	}

    /**
     * Dispatches on the action string. Only ACTION_CALL_INVITE does any work.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.AgoraActions.ACTION_CALL_CANCEL)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_INVITE)) {
                // The invite carries the channel under "channel_id" and the account under
                // "userphone".
                final String channelId = intent.getStringExtra("channel_id");
                final String accountId =  intent.getStringExtra("userphone");
                // Shows both invite values in a toast before the ring starts.
                ToastUtils.show(AudioRoomActivity.this, "channel_id is " + channelId + " user_id is " + accountId);
                AudioMediaUtils.playRing(AudioRoomActivity.this);
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_REFUSE)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_ACCEPT)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_BUSY)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_TIMEOUT)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_HANG_UP)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_RING)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_NO_ANSWER)) {
            }else if (action.equals(Constants.AgoraActions.ACTION_CALL_NETWORK_ERROR)) {
            } else if (action.equals(Constants.AgoraActions.ACTION_CALL_MUTE)) {
            } else if (action.equals(Constants.AgoraActions.ACTION_CALL_REQUEST)) {
            }
        }
    };
    /**
     * The filter holds the same twelve actions that the receiver's branches test.
     */
    private void registerCallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AgoraActions.ACTION_CALL_REQUEST);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_CANCEL);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_INVITE);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_REFUSE);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_ACCEPT);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_BUSY);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_TIMEOUT);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_HANG_UP);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_RING);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_NO_ANSWER);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_NETWORK_ERROR);
        filter.addAction(Constants.AgoraActions.ACTION_CALL_MUTE);

        registerReceiver(callReceiver, filter);
    }
	
	@Override
	public void onRequestFailed(int request, FProtocol.NetDataProtocol.ResponseStatus status, String errorInfo){
		super.onRequestFailed(request, status, errorInfo);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
        // Pairs with registerCallReceiver in onCreate; Android throws for a receiver that was
        // never registered.
        unregisterReceiver(callReceiver);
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
