/*
 * Login screen offering phone-and-password login and third-party OAuth through UMShareAPI for
 * WEIXIN, QQ and SINA. Both paths send a signed request with request code 1. onRequestSuccess
 * parses that reply into UserInfo, stores it in the application and calls requestUserInfo with
 * code 2. When the code-2 user parses successfully, it binds the push alias and starts the IM
 * login through ImLoginManager. The manager answers through PageCallback: onPageEnter broadcasts
 * the login action and closes the screen, and onPageExit retries. Register and forgot-password
 * open SMSIdentityActivity for a result, and RESULT_OK from either one also closes this screen.
 */
package com.jt.iwala.personal.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.f1llib.utils.PasswordEncrypter;
import com.igexin.sdk.PushManager;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.live.avatar.ImLoginManager;
import com.jt.iwala.live.member.callback.PageCallback;
import com.jt.iwala.live.room.RoomRecorder;
import com.jt.iwala.util.AppCleaner;
import com.jt.iwala.util.SignUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class HeydoLoginActivity extends BaseActivity implements View.OnClickListener, PageCallback {
    /**
     * Request codes for SMSIdentityActivity; onActivityResult finishes this screen when either one
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_REGISTER = 1;
    private static final int REQUEST_FORGET_PWD = 2;

    private EditText accountInput;
    private EditText passwordInput;

    private View accountErrorHint;
    private View passwordErrorHint;
    
    private View forgetPwdButton;
    private View loginButton;
    private View registerButton;
    private View protocolText;

    private UMShareAPI shareApi;
    private ImLoginManager loginPresenter;
    /**
     * Set from the code-1 reply. Case 2 replaces its user, and onPageExit reads the uid and sig
     * from it when it retries.
     */
    private UserInfo userInfo;
    /**
     * Counts IM login failures reported to onPageExit; nothing here resets it.
     */
    private int retryCount; //重试次数
    
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; it delays
     * the third-party login after OAuth.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        shareApi = UMShareAPI.get(this);
        // Takes the application context, while the activity itself receives results through
        // PageCallback until onDestroy releases the manager.
        loginPresenter = new ImLoginManager(this.getApplicationContext(), this);
        initViews();
    }


    /**
     * Binds the inputs, hints and buttons, and routes each click to onClick.
     */
    private void initViews() {
        accountInput = (EditText) findViewById(R.id.et_input_id);
        passwordInput = (EditText) findViewById(R.id.et_input_password);

        accountErrorHint = findViewById(R.id.tv_id_fault_hint);
        passwordErrorHint = findViewById(R.id.tv_pw_fault_hint);

        forgetPwdButton = findViewById(R.id.tv_forget_pwd);
        loginButton = findViewById(R.id.button_login);
        registerButton = findViewById(R.id.button_register);

        findViewById(R.id.img_back_btn).setOnClickListener(this);
        forgetPwdButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        findViewById(R.id.login_weixin).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weibo).setOnClickListener(this);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.txt_protocol).setOnClickListener(this);
    }

    /**
     * Dispatches on the view id. Register and forgot-password both open SMSIdentityActivity; the
     * "sms_code" extra and the request code that onActivityResult checks tell them apart.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        	case R.id.txt_protocol:
        		IntentUtils.openWebPage(this, ApiUrls.USER_PROTOCOL, getString(R.string.about_protocol));
        		break;
	        case R.id.login_weixin:
	        	startOauth(SHARE_MEDIA.WEIXIN);
	            break;
	
	        case R.id.login_qq:
	        	startOauth(SHARE_MEDIA.QQ);
	            break;
	
	        case R.id.login_weibo:
	        	startOauth(SHARE_MEDIA.SINA);
	            break;
	
	        case R.id.tv_forget_pwd:
	            intent = new Intent(this, SMSIdentityActivity.class);
	            intent.putExtra("sms_code", SMSIdentityActivity.TYPE_RETRIEVE_PASSWORD);
	            startActivityForResult(intent, REQUEST_FORGET_PWD);
	            break;
	
	        case R.id.button_login:
	        	submitLogin();
	            break;

	        case R.id.button_register:
	            intent = new Intent(this, SMSIdentityActivity.class);
	            intent.putExtra("sms_code", SMSIdentityActivity.TYPE_REGISTER);
	            startActivityForResult(intent, REQUEST_REGISTER);
	            break;
	        
	        case R.id.img_back_btn:
	        	finish();
	        	break;
	    }

    }

    /**
     * Checks the inputs before any network call. The account must be exactly 11 characters, so a
     * 10-character entry only shows sms_tip1. The password must not be empty.
     */
    private void submitLogin() {
    	if (accountInput.getText().length() != 11){
    		ToastUtils.show(this, R.string.sms_tip1);
    		return;
    	}
    	if (TextUtils.isEmpty(passwordInput.getText())){
    		ToastUtils.show(this, R.string.input_password_warning);
    		return;
    	}
    	String phone = accountInput.getText().toString();
		// The password goes through PasswordEncrypter before it is placed in the params.
		String pwd = PasswordEncrypter.encrypt(passwordInput.getText().toString());
		long localTime = System.currentTimeMillis() / 1000;
		long serverTimestamp = HeydoApplication.instance.getServerTimestamp();
		long launchTime = HeydoApplication.instance.getLastLaunchTime();
		// Same estimate as uploadClientId: for example, serverTimestamp=1000, launchTime=900,
		// localTime=960 gives serverTime=1060.
		long serverTime = serverTimestamp + (localTime - launchTime);
		Map<String, String> params = new HashMap<>();
		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		params.put(ParamKeys.PHONE, phone);
		params.put(ParamKeys.PASSWORD, pwd);
		params.put(ParamKeys.OS_TYPE, "android");
		// The params and the estimated server time are signed into the URL, and request code 1
		// routes the reply to case 1 below.
		String url = SignUtils.sign(ApiUrls.PHONE_LOGIN, params, String.valueOf(serverTime));
        newRequest().url(url).requestCode(1).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String data) {
        // Super runs first so that BaseActivity's handling comes before the steps for each
        // request.
        super.onRequestSuccess(requestCode, data);
        switch (requestCode){
        	case 1 :
        		// The application user info must be set here, because case 2 reads the sig from it
        		// for login. Both failure branches show the server's error text.
        		userInfo = ResponseParser.parseUserInfo(data);
        		dismissLoading();
				if (userInfo.isSucc()) {
					HeydoApplication.instance.setUserInfo(userInfo);
	        		// Fetches the full user; case 2 finishes the login with the result.
	        		requestUserInfo(2, userInfo.getUser().get_uid());
	        		RoomRecorder.getInstance().exitRoomIfSaved(this);
					uploadClientId();
					ToastUtils.show(getApplicationContext(), R.string.login_successed);
	        	} else if (2001 == userInfo.getErrCode()){
	        		ToastUtils.show(getApplicationContext(), userInfo.getError());
	        	} else {
	        		ToastUtils.show(getApplicationContext(), userInfo.getError());
	        	}
        		break;
        		
        	case 2 :
        		dismissLoading();
        		// If parsing fails, nothing else happens: loading is already dismissed and the
        		// screen stays open.
        		UserEntity user = ResponseParser.parseUserEntity(data);
        		if (user.isSucc()){
        			// Updates the user inside the field copy, which onPageExit reads on retry.
        			userInfo.setUser(user);
        			PushManager.getInstance().bindAlias(this, user.get_uid());
        			// The uid comes from the freshly parsed user, and the sig from the
        			// application's user info set in case 1.
        			loginPresenter.login(user.get_uid(), HeydoApplication.instance.getUserInfo().getSig());
        			UserPhoneManager.getInstance().savePhone(this, user.get_uid());
        			AudioHelper.loginSignal();
        			
        			//缓存清理
        			AppCleaner.clean(getApplicationContext());
        			
        		}
        		
        		break;
        	default:
        		break;
        }
    }

    /**
     * These empty overrides satisfy BaseActivity; onCreate sets the layout and views directly
     * instead.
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
	
	
	/**
	 * Receives OAuth results from UMShareAPI. On completion it maps the platform to a source code
	 * and reads that platform's keys: SINA gives "2" with "uid", QQ gives "3" with "openid", and
	 * WEIXIN gives "5" with "openid". An error or a cancel only dismisses the loading shown in
	 * startOauth.
	 */
	private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        	Logger.e("devlog", "data = " + data.keySet());
        	final ThirdUserAccount account = new ThirdUserAccount();
        	if (SHARE_MEDIA.SINA == platform){
        		account.source = "2";
        		account.user_key = data.get("access_token");
        		account.openid = data.get("uid");
        	} else if (SHARE_MEDIA.QQ == platform){
        		account.source = "3";
        		account.user_key = data.get("access_token");
        		account.openid = data.get("openid");
        	} else if (SHARE_MEDIA.WEIXIN == platform){
        		account.source = "5";
        		account.user_key = data.get("access_token");
        		account.openid = data.get("openid");
        	}
        	// The account is stored in the application before login for every platform; an
        	// unlisted platform leaves source, key and openid null.
        	HeydoApplication.instance.saveThirdUserAccount(account);
        	// Login starts 1000 ms later, posted through the handler rather than run inside the
        	// callback.
        	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					thirdPartyLogin(account);
				}
			}, 1 * 1000);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        	dismissLoading();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        	dismissLoading();
        }
    };
    
    /**
     * Builds the third-party params, signs them with the estimated server time and sends them with
     * request code 1, so the reply follows the same case-1 path as phone login.
     */
    private void thirdPartyLogin(ThirdUserAccount account) {
    	String user_key = account.user_key;
		String openid = account.openid;
		String source = account.source;
		
		long localTime = System.currentTimeMillis() / 1000;
		long serverTimestamp = HeydoApplication.instance.getServerTimestamp();
		long launchTime = HeydoApplication.instance.getLastLaunchTime();
		long serverTime = serverTimestamp + (localTime - launchTime);
		Map<String, String> params = new HashMap<>();
		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		params.put(ParamKeys.USER_KEY, user_key);
		params.put(ParamKeys.OPEN_ID, openid);
		params.put(ParamKeys.SOURCE, source);
		params.put(ParamKeys.OS_TYPE, "android");
		String url = SignUtils.sign(ApiUrls.THIRD_PARTY_LOGIN, params, String.valueOf(serverTime));
        // Unlike submitLogin, this request attaches the params to the request as well as signing
        // them into the URL.
        newRequest().url(url).requestCode(1).params(params).build().execute();
    }
    
	/**
	 * With no network only a toast appears. Otherwise loading stays on until authListener or
	 * onRequestSuccess dismisses it.
	 */
	private void startOauth(SHARE_MEDIA platform) {
    	if (checkNetwork()) {
			showLoading();
			shareApi.doOauthVerify(this, platform, authListener);
		}
    }
    
    /**
     * Shows a long toast when no network is available and returns whether one is, so callers can
     * stop early.
     */
    private boolean checkNetwork() {
		if (!NetworkUtils.isNetworkAvailable(HeydoLoginActivity.this)) {
			Toast.makeText(HeydoLoginActivity.this, R.string.no_available_net, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
    
    /**
     * Same logic as the base class version: it runs only when a push client id is stored under
     * "need_upload", and it sends an unsigned-code GET with the estimated server time.
     */
    private void uploadClientId() {
    	SharedPreferences sp = getSharedPreferences("need_upload", MODE_PRIVATE);
    	String clientId = sp.getString("client_id", "");
    	if (!TextUtils.isEmpty(clientId)) {
    		long localTime = System.currentTimeMillis() / 1000;
    		long serverTimestamp = HeydoApplication.instance.getServerTimestamp();
    		long launchTime = HeydoApplication.instance.getLastLaunchTime();
    		long serverTime = serverTimestamp + (localTime - launchTime);
    		
    		Map<String, String> params = new HashMap<>();
    		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
    		params.put("client_id", clientId);
    		params.put("platform", "0");
    		params.put("osver", android.os.Build.VERSION.RELEASE);
    		String url = SignUtils.sign(ApiUrls.UPLOAD_CLIENT_ID, params, String.valueOf(serverTime));
            newRequest().url(url).method(FProtocol.HttpMethod.GET).build().execute();
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the switch so that UMShareAPI can complete an OAuth flow that returns
        // through this activity.
        shareApi.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_REGISTER:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case REQUEST_FORGET_PWD:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }


	/**
	 * ImLoginManager calls this after the IM login succeeds; unlike the base class, it finishes
	 * without setting a result.
	 */
	@Override
	public void onPageEnter() {
		Logger.e("devlog", "login successed");
		sendBroadcast(new Intent("com.jt.iwala.LOGIN"));
		finish();
	}


	/**
	 * Trace: after failures one and two the login is retried with the stored uid and sig, and the
	 * third failure (retryCount 3) closes the screen.
	 */
	@Override
	public void onPageExit() {
		retryCount++;
		if (retryCount < 3) {
			loginPresenter.login(userInfo.getUser().get_uid(), userInfo.getSig());
		} else {
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the IM login manager that onCreate created.
		loginPresenter.release();
	}
}
