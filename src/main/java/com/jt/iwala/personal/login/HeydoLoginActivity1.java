/*
 * Runs the phone-number and third-party sign-in screen. On the phone path the code button requests
 * an SMS code (REQ_SMS), which fills smsEntity and starts a 60-second lock on the button; the
 * login button then sends the phone, the code and that entity's key and id to the login endpoint.
 * On the third-party path OAuth runs through the share API, and authListener turns the result into
 * a ThirdUserAccount that is submitted one second later. Both paths reach REQ_LOGIN, which stores
 * the user and requests the profile (REQ_USER_INFO); a successful profile starts IM login, whose
 * callbacks either broadcast and close or retry. Each request URL is signed with a timestamp
 * derived from server time.
 */
package com.jt.iwala.personal.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.igexin.sdk.PushManager;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model.SMSEntity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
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

/**
 * Login界面
 */
public class HeydoLoginActivity1 extends BaseActivity implements View.OnClickListener, PageCallback {

    /**
     * Request codes given to requestCode() and matched in onRequestSuccess to tell login, SMS-code
     * and profile responses apart.
     */
    private static final int REQ_LOGIN = 1;
    private static final int REQ_SMS = 2;
    private static final int REQ_USER_INFO = 3;
    private EditText phoneInput;          // 手机号码输入框
    private EditText passwordInput;       // 识别码输入框
    private TextView codeButton;          // 获得识别码按钮
    /**
     * Set from the REQ_LOGIN response; REQ_USER_INFO replaces its user, and onPageExit reads uid
     * and sig from it, so it must be filled before IM login runs.
     */
    private UserInfo userInfo;
    /**
     * Stays null until a REQ_SMS response is parsed, and while null the login button only shows a
     * toast, so a code must be requested in this activity instance first.
     */
    private SMSEntity smsEntity;
    private ImLoginManager loginRequester;
    private UMShareAPI shareApi;
    /**
     * Counts IM login failures reported to onPageExit; the screen closes when it reaches 3.
     */
    private int retryCount;
    /**
     * Created on the main thread, so the delayed third-party submit runs on the UI thread.
     */
    private Handler handler = new Handler();
    private String logTag = "HeydoLogin";
    private long countdownSeconds = 0;    // 验证码倒计时
    /**
     * Decrements before checking, so startCountdown(60000) sets 60, the first tick shows 59 and
     * the last shows 1; at 0 it restores the label and the click listener that startCountdown
     * removed, otherwise it reposts itself 1000 ms later on codeButton.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            if (countdownSeconds == 0) {
                codeButton.setText(R.string.get_identity_number);
                codeButton.setOnClickListener(HeydoLoginActivity1.this);
            } else {
                codeButton.setText(getString(R.string.identity_number_retry, countdownSeconds));
                codeButton.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Maps each platform's OAuth keys into a ThirdUserAccount with that platform's source code,
     * saves the account in the application singleton and submits the login one second later
     * through handler.
     */
    private UMAuthListener authListener = new UMAuthListener() {

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, final Map<String, String> map) {
            Logger.e("biwei", "data = " + map.keySet());
            final ThirdUserAccount account = new ThirdUserAccount();
            // Only the three platforms passed from onClick are matched; any other would leave the
            // account fields null.
            if (SHARE_MEDIA.SINA == platform) {
                account.source = "2";
                account.user_key = map.get("access_token");
                account.openid = map.get("uid");
            } else if (SHARE_MEDIA.QQ == platform) {
                account.source = "3";
                account.user_key = map.get("access_token");
                account.openid = map.get("openid");
            } else if (SHARE_MEDIA.WEIXIN == platform) {
                account.source = "5";
                account.user_key = map.get("access_token");
                account.openid = map.get("openid");
            }
            HeydoApplication.instance.saveThirdUserAccount(account);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitThirdPartyLogin(account);
                }
            }, 1000);
        }

        // Error and cancel only hide the loader; no login request is sent.
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
            HeydoLoginActivity1.this.dismissLoading();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            HeydoLoginActivity1.this.dismissLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heydo_login);
        initViews();
        // Needed before any third-party button works and before onActivityResult forwards results
        // to it.
        shareApi = UMShareAPI.get(this);
        // This activity is the PageCallback, so the IM login outcome comes back to onPageEnter or
        // onPageExit.
        loginRequester = new ImLoginManager(getApplicationContext(), this);
    }

    private void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.et_user_name);
        passwordInput = (EditText) findViewById(R.id.et_password);
        codeButton = (TextView) findViewById(R.id.btn_get_identity_number);
        codeButton.setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.login_weixin).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weibo).setOnClickListener(this);
        findViewById(R.id.txt_protocol).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_get_identity_number:
                requestSmsCode();
                break;
            case R.id.btn_login:
                if (smsEntity != null) {
                    loginWithPhone(smsEntity);
                } else {
                    ToastUtils.show(this, "获取验证码错误，请重试");
                }
                break;
            case R.id.login_weixin:
                loginWithThirdParty(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.login_qq:
                loginWithThirdParty(SHARE_MEDIA.QQ);
                break;
            case R.id.login_weibo:
                loginWithThirdParty(SHARE_MEDIA.SINA);
                break;
            case R.id.txt_protocol:
                IntentUtils.openWebPage(this, ApiUrls.PROTOCOL, getString(R.string.about_protocol));
                break;
            default:
                break;
        }
    }


    /**
     * Converts milliseconds to whole seconds (60000 becomes 60), posts the first tick and detaches
     * the click listener so the button cannot request again until the countdown restores it.
     */
    private void startCountdown(long time) {
        countdownSeconds = time / 1000;
        codeButton.post(countdownTask);
        codeButton.setOnClickListener(null);
    }

    private void requestSmsCode() {
        //手机号码不正确，进行提示
        if (phoneInput.getText().length() != 11) {
            ToastUtils.show(this, R.string.sms_tip1);
            return;
        }
        // The countdown starts before the request is sent, so the button stays locked even if the
        // request fails.
        passwordInput.requestFocus();
        startCountdown(60 * 1000L);
        String phone = phoneInput.getText().toString();
        // The timestamp is the server timestamp plus the local seconds elapsed since
        // getLastLaunchTime; with server 5000, local now 800 and last launch 770 it becomes
        // "5030". The other request methods below derive it the same way.
        long time = (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime();
        String timeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + time);
        Map<String, String> params = new HashMap<>();
        params.put(ParamKeys.PHONE, phone);
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        // The parameters go only into the signed URL; no params() call is made for this request.
        String url = SignUtils.sign(ApiUrls.SMS_CODE, params, timeStamp);
        newRequest().url(url)
                .requestCode(REQ_SMS)
                .build().execute();
    }

    /**
     * Requires an 11-character phone and a non-empty code, then sends them with the user_key and
     * openId from the SMS response and source "4".
     */
    private void loginWithPhone(SMSEntity sms) {
        if (phoneInput.getText().length() != 11) {
            ToastUtils.show(this, R.string.sms_tip1);
            return;
        }
        if (TextUtils.isEmpty(passwordInput.getText())) {
            ToastUtils.show(this, R.string.sms_tip2);
            return;
        }
        String phone = phoneInput.getText().toString();
        // A code typed in lower case is sent upper-cased.
        String password = passwordInput.getText().toString().toUpperCase();
        long time = (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime();
        String timeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + time);
        Map<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PHONE, phone);
        params.put(ParamKeys.PASSWORD, password);
        params.put(ParamKeys.SOURCE, "4");
        params.put(ParamKeys.USER_KEY, sms.user_key);
        params.put(ParamKeys.OPEN_ID, sms.openId);
        params.put(ParamKeys.CLIENT_TYPE, "android");
        String url = SignUtils.sign(ApiUrls.LOGIN, params, timeStamp);
        newRequest().url(url)
                .requestCode(REQ_LOGIN)
                .build().execute();
    }

    private void loginWithThirdParty(SHARE_MEDIA snsPlatform) {
        // Offline, only a long toast appears; the loader and OAuth start only when the network
        // check passes.
        if (checkNetwork()) {
            showLoading();
            shareApi.doOauthVerify(this, snsPlatform, authListener);
        }
    }

    private boolean checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_available_net, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends the OAuth key, open id and platform source with device id and client type; the map is
     * both signed into the URL and passed through params().
     */
    private void submitThirdPartyLogin(ThirdUserAccount account) {
        String user_key = account.user_key;
        String openid = account.openid;
        String source = account.source;
        long time = (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime();
        String timeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + time);
        Map<String, String> map = new HashMap<>();
        map.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        map.put(ParamKeys.USER_KEY, user_key);
        map.put(ParamKeys.OPEN_ID, openid);
        map.put(ParamKeys.SOURCE, source);
        map.put(ParamKeys.CLIENT_TYPE, "android");
        String url = SignUtils.sign(ApiUrls.LOGIN, map, timeStamp);
        newRequest().url(url)
                .requestCode(REQ_LOGIN)
                .params(map)
                .build().execute();
    }

    @Override
    public void onRequestSuccess(int action, String dataStr) {
        super.onRequestSuccess(action, dataStr);
        switch (action) {
            case REQ_LOGIN:
                // 解析登录信息
                userInfo = ResponseParser.parseUserInfo(dataStr);
                // The loader is hidden before the outcome is known; a failure only shows the
                // server's error text and sends no profile request.
                dismissLoading();
                if (userInfo.isSucc()) {
                    // 使用应用单例管理保存当前用户账号数据
                    HeydoApplication.instance.setUserInfo(userInfo);
                    // Continues the chain: the REQ_USER_INFO handler relies on the userInfo set
                    // just above.
                    requestUserInfo(REQ_USER_INFO, userInfo.getUser().get_uid());
                    RoomRecorder.getInstance().exitRoomIfSaved(this);
                    uploadClientId();
                    ToastUtils.show(getApplicationContext(), R.string.login_successed);
                } else {
                    if (2001 == userInfo.getErrCode()) {
                        ToastUtils.show(getApplicationContext(), userInfo.getError());
                    } else {
                        ToastUtils.show(getApplicationContext(), userInfo.getError());
                    }
                }
                break;
            case REQ_SMS:
                // Stored without checking success; the login button reads it next.
                smsEntity = ResponseParser.parseSmsEntity(dataStr);
                break;
            case REQ_USER_INFO:
                dismissLoading();
                // On success merges the profile into userInfo, binds the push alias to the uid,
                // starts IM login with the sig held by the application singleton, saves the phone
                // record, signals the audio helper and runs AppCleaner; on failure nothing further
                // happens and the screen stays open.
                UserEntity user = ResponseParser.parseUserEntity(dataStr);
                if (user.isSucc()) {
                    userInfo.setUser(user);
                    PushManager.getInstance().bindAlias(this, user.get_uid());
                    loginRequester.login(user.get_uid(), HeydoApplication.instance.getUserInfo().getSig());
                    UserPhoneManager.getInstance().savePhone(this, user.get_uid());
                    AudioHelper.loginSignal();
                    AppCleaner.clean(getApplicationContext());
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int action, FProtocol.NetDataProtocol.ResponseStatus status, String dataStr) {
        super.onRequestFailed(action, status, dataStr);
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
    protected void initViews(View v) {

    }

    @Override
    protected void initData() {

    }

    /**
     * Sends the push client id saved under key "client_id" in preferences "need_upload" with
     * platform "0" and the OS release as a GET without a request code; a missing or empty id sends
     * nothing.
     */
    private void uploadClientId() {
        String need_upload = "need_upload";
        String client_id = "client_id";
        String upload_client_id = getSharedPreferences(need_upload, MODE_PRIVATE).getString(client_id, "");
        if (!TextUtils.isEmpty(upload_client_id)) {
            long time = (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime();
            String timeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + time);
            Map<String, String> params = new HashMap<>();
            params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
            params.put(client_id, upload_client_id);
            params.put("platform", "0");
            params.put("osver", Build.VERSION.RELEASE);
            String url = SignUtils.sign(ApiUrls.UPLOAD_CLIENT_ID, params, timeStamp);
            newRequest().url(url)
                    .method(FProtocol.HttpMethod.GET)
                    .build().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the share API deliver the OAuth result to authListener.
        shareApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * IM login succeeded: broadcasts com.jt.iwala.LOGIN and closes the screen.
     */
    @Override
    public void onPageEnter() {
        Logger.e("biwei", "login successed");
        sendBroadcast(new Intent("com.jt.iwala.LOGIN"));
        finish();
    }

    @Override
    public void onPageExit() {
        // The first and second failures (count 1 and 2) retry with the stored uid and sig; the
        // third closes the screen, so there are at most two retries.
        retryCount++;
        if (retryCount < 3) {
            loginRequester.login(userInfo.getUser().get_uid(), userInfo.getSig());
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so the runnable stops touching the button after
        // destroy.
        codeButton.removeCallbacks(countdownTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides a loader still showing when the screen returns to the foreground, such as after
        // the OAuth screen.
        dismissLoading();
    }
}
