/*
 * Shared base for login screens. A subclass hands the parsed UserInfo to onUserLoggedIn, which
 * stores it in the application, uploads any pending push client id, binds the push alias and
 * starts the IM login through ImLoginManager. ImLoginManager reports back through the PageCallback
 * methods. onPageEnter broadcasts the login action, returns RESULT_OK and closes the screen.
 * onPageExit retries the IM login until three attempts have failed. The manager is created in
 * onCreate and released in onDestroy, so onUserLoggedIn must run between those two calls.
 */
package com.jt.iwala.personal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.igexin.sdk.PushManager;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.live.avatar.ImLoginManager;
import com.jt.iwala.live.member.callback.PageCallback;
import com.jt.iwala.live.room.RoomRecorder;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.util.AppCleaner;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Login Base Activity
 *
 */
public abstract class LoginBaseActivity extends BaseActivity implements PageCallback {
	
	/**
	 * Counts IM login failures reported through onPageExit; nothing here resets it.
	 */
	private int retryCount; //重试次数
	/**
	 * Null until onUserLoggedIn runs; onPageExit reads the uid and sig from it when it retries.
	 */
	private UserInfo userInfo;
	private ImLoginManager loginPresenter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The activity serves as both the context and the callback, so IM login results arrive in
		// onPageEnter and onPageExit.
		loginPresenter = new ImLoginManager(this, this);
	}
	
	/**
	 * The application's user info must be set before login, because login reads the sig from it.
	 * The field copy is kept for retries in onPageExit.
	 */
	protected void onUserLoggedIn(UserInfo userInfo) {
		this.userInfo = userInfo;
		dismissLoading();
		HeydoApplication.instance.setUserInfo(userInfo);
		RoomRecorder.getInstance().exitRoomIfSaved(this);
		// Sends a request only when a push client id has been stored.
		uploadClientId();
		ToastUtils.show(getApplicationContext(), R.string.login_successed);
		
		UserEntity user = userInfo.getUser();
		PushManager.getInstance().bindAlias(this, user.get_uid());
		loginPresenter.login(user.get_uid(), HeydoApplication.instance.getUserInfo().getSig());
		UserPhoneManager.getInstance().savePhone(this, user.get_uid());
		AudioHelper.loginSignal();
		
		//缓存清理
		AppCleaner.clean(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		loginPresenter.release();
	}

	@Override
	public void onPageEnter() {
		Logger.e("devlog", "login successed");
		sendBroadcast(new Intent("com.jt.iwala.LOGIN"));
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onPageExit() {
		// Trace: after failures one and two the login is retried, and the third failure
		// (retryCount 3) closes the screen.
		retryCount++;
		if (retryCount < 3) {
			loginPresenter.login(userInfo.getUser().get_uid(), userInfo.getSig());
		} else {
			finish();
		}
	}
	
	private void uploadClientId() {
    	// The client id comes from the private "need_upload" preferences; the empty default means
    	// there is nothing to upload.
    	SharedPreferences sp = getSharedPreferences("need_upload", MODE_PRIVATE);
    	String clientId = sp.getString("client_id", "");
    	if (!TextUtils.isEmpty(clientId)) {
    		long localTime = System.currentTimeMillis() / 1000;
    		long serverTimestamp = HeydoApplication.instance.getServerTimestamp();
    		long launchTime = HeydoApplication.instance.getLastLaunchTime();
    		// Estimated server time is the server timestamp plus seconds since the last launch.
    		// For example, serverTimestamp=1000, launchTime=900, localTime=960 gives serverTime=1060.
    		// launchTime must be in seconds like localTime.
    		long serverTime = serverTimestamp + (localTime - launchTime);
    		
    		Map<String, String> params = new HashMap<>();
    		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
    		params.put("client_id", clientId);
    		params.put("platform", "0");
    		params.put("osver", android.os.Build.VERSION.RELEASE);
    		String url = SignUtils.sign(ApiUrls.UPLOAD_CLIENT_ID, params, String.valueOf(serverTime));
            // Sent as a GET with no request code, and this class does not override
            // onRequestSuccess to read the reply.
            newRequest().url(url).method(FProtocol.HttpMethod.GET).build().execute();
		}
    }

}
