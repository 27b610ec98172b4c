/*
 * Shows a full-window login chooser: tapping the background closes it, the phone button opens the
 * phone login screen and closes, and three buttons start third-party OAuth through the share API.
 * authListener turns the OAuth data into a ThirdUserAccount, saves it and submits a signed login
 * one second later. A successful REQ_LOGIN stores the user and requests the profile, a successful
 * REQ_USER_INFO starts IM login, and onPageEnter then broadcasts the login and closes. A failed IM
 * login reaches onPageExit, which does nothing, so the window stays open.
 */
package com.jt.iwala.personal.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.live.avatar.ImLoginManager;
import com.jt.iwala.live.member.callback.PageCallback;
import com.jt.iwala.live.room.RoomRecorder;
import com.jt.iwala.util.SignUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class HeydoLoginFootActivity extends BaseActivity implements View.OnClickListener,
        PageCallback {

    /**
     * Tags requests so onRequestSuccess can route login and profile responses.
     */
    private static final int REQ_LOGIN = 1;
    private static final int REQ_SMS = 2;
    private static final int REQ_USER_INFO = 3;

    private ImLoginManager loginRequester;
    private UMShareAPI shareApi = null;
    /**
     * Set from the login response; the REQ_USER_INFO handler writes the fetched profile into it.
     */
    private UserInfo userInfo;
    /**
     * Main-thread handler that runs the delayed login submit.
     */
    private Handler handler = new Handler();

    /**
     * Maps each platform's OAuth keys into a ThirdUserAccount with that platform's source code and
     * saves it in the application singleton before submitting.
     */
    private UMAuthListener authListener = new UMAuthListener() {

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, final Map<String, String> map) {
            Logger.e("biwei", "data = " + map.keySet());
            final ThirdUserAccount account = new ThirdUserAccount();
            if (SHARE_MEDIA.SINA == platform) {
                account.source = "2";
                account.user_key = map.get("access_token");
                // Falls back to "access_key" when "access_token" is missing or empty; if both are
                // absent user_key stays null.
                if (TextUtils.isEmpty(account.user_key)) {
                    account.user_key = map.get("access_key");
                }
                account.openid = map.get("uid");

            } else if (SHARE_MEDIA.QQ == platform) {
                account.source = "3";
                account.user_key = map.get("access_token");
                account.openid = map.get("openid");
            } else if (SHARE_MEDIA.WEIXIN == platform) {
                account.source = "5";
                account.user_key = map.get("access_token");
                account.openid = map.get("openid");
                Logger.e("biwei", "openId is " + account.openid);
            }
            //保存第三方用户资料
            HeydoApplication.instance.saveThirdUserAccount(account);
            // Submits one second after OAuth completes; account is final so the runnable can read
            // it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitThirdPartyLogin(account);
                }
            }, 1000);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
            // Error and cancel both hide the loader and log the action; no request is sent.
            HeydoLoginFootActivity.this.dismissLoading();
            Logger.e("biwei", "action is acticon " + action + "--" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Logger.e("biwei", "action is acticon " + action + "--");
            HeydoLoginFootActivity.this.dismissLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window size MATCH_PARENT and gravity FILL make the activity cover the whole screen,
        // which lets the background tap close it.
        getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        getWindow().setGravity(Gravity.FILL);
        setContentView(R.layout.activity_heydo_login_foo_layout);
        findViewById(R.id.whole_layout).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weixin).setOnClickListener(this);
        findViewById(R.id.login_weibo).setOnClickListener(this);
        findViewById(R.id.login_phone).setOnClickListener(this);
        // This activity is the PageCallback, so the IM login result arrives in onPageEnter or
        // onPageExit.
        loginRequester = new ImLoginManager(getApplicationContext(), this);
        shareApi = UMShareAPI.get(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_weixin:
                loginWithThirdParty(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.login_qq:
                loginWithThirdParty(SHARE_MEDIA.QQ);
                break;
            case R.id.login_weibo:
                loginWithThirdParty(SHARE_MEDIA.SINA);
                break;
            case R.id.whole_layout:
                finish();
                break;
            case R.id.login_phone:
                // Closes right after opening the phone login screen so the chooser does not stay
                // underneath it.
                IntentUtils.openPhoneLogin(this);
                finish();
                break;
            default:
                break;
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
     * Offline, only a long toast is shown; otherwise the loader appears and OAuth starts.
     */
    private void loginWithThirdParty(SHARE_MEDIA snsPlatform) {
        if (checkNetwork()) {
            showLoading();
            shareApi.doOauthVerify(this, snsPlatform, authListener);
        }
    }

    /**
     * Sends key, open id, source, client type and device id, signed with the server timestamp plus
     * local seconds since getLastLaunchTime (for example 5000 + (800 - 770) gives "5030"); the map
     * also goes through params().
     */
    private void submitThirdPartyLogin(ThirdUserAccount account) {
        String user_key = account.user_key;
        String openid = account.openid;
        String source = account.source;
        long time = (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime();
        String timeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + time);
        Map<String, String> map = new HashMap<>();
        map.put(ParamKeys.USER_KEY, user_key);
        map.put(ParamKeys.OPEN_ID, openid);
        map.put(ParamKeys.SOURCE, source);
        map.put(ParamKeys.CLIENT_TYPE, "android");
        map.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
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
                // On failure the loader is hidden and no message or further request follows;
                // success continues to the profile request and client-id upload.
                dismissLoading();
                if (userInfo.isSucc()) {
                    // 使用应用单例管理保存当前用户账号数据
                    HeydoApplication.instance.setUserInfo(userInfo);
                    requestUserInfo(REQ_USER_INFO, userInfo.getUser().get_uid());
                    RoomRecorder.getInstance().exitRoomIfSaved(this);
                    uploadClientId();
                }
                break;
            case REQ_USER_INFO:
                dismissLoading();
                // On success merges the profile into userInfo, binds the push alias to the uid,
                // starts IM login with the sig held by the application singleton, saves the phone
                // record and signals the audio helper.
                UserEntity user = ResponseParser.parseUserEntity(dataStr);
                if (user.isSucc()) {
                    userInfo.setUser(user);
                    PushManager.getInstance().bindAlias(this, user.get_uid());
                    loginRequester.login(user.get_uid(), HeydoApplication.instance.getUserInfo().getSig());
                    UserPhoneManager.getInstance().savePhone(this, user.get_uid());
                    AudioHelper.loginSignal();
                }
                break;
        }
    }

    /**
     * Uploads the push client id stored in preferences "need_upload" under "client_id" as a GET
     * with platform "0" and the OS release; nothing is sent when the id is missing or empty.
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
    public void onPageEnter() {
        dismissLoading();
        Logger.e("biwei", "Login Successed");
        sendBroadcast(new Intent("com.jt.iwala.LOGIN"));
        finish();
    }

    @Override
    public void onPageExit() {

    }

    @Override
    protected void initViews(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the share API deliver the OAuth result to authListener.
        shareApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides a loader left showing when returning from the OAuth screen.
        dismissLoading();
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the IM login manager reference when the activity is destroyed.
        loginRequester = null;
    }
}
