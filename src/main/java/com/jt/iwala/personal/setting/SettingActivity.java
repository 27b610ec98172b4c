/*
 * A settings screen whose rows toggle a do-not-disturb flag, open feedback, the
 * ApiUrls.secretProtocolUrl page and the about page, check for a new app version, change the
 * password, and log out. The flag is stored under "is_disturb" in the "setting" preferences and
 * mirrored by the button's selected state. checkVersion sends a signed request, and
 * onRequestSuccess answers it with an upgrade dialog or a toast. logout and its helpers are static
 * and act only through HeydoApplication.instance, so they can be called without this screen.
 */
package com.jt.iwala.personal.setting;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.igexin.sdk.PushManager;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.update.UpdateManager;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.AppInitialEntity;
import com.jt.iwala.live.avatar.ImLoginManager;
import com.jt.iwala.personal.login.SMSIdentityActivity;
import com.jt.iwala.util.AppInfoUtil;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView disturbButton;
    /**
     * Holds the "phone" intent extra. When it is not empty, it is shown here and passed on to the
     * password screen.
     */
    private String phone;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_setting);
    }

    @Override
    protected void initViews(View rootView) {
        disturbButton = (ImageView) rootView.findViewById(R.id.setting_disturb_btn);
        disturbButton.setOnClickListener(SettingActivity.this);
        rootView.findViewById(R.id.feed_back_layout).setOnClickListener(SettingActivity.this);
        rootView.findViewById(R.id.user_secret_protocol).setOnClickListener(SettingActivity.this);
        rootView.findViewById(R.id.check_version_layout).setOnClickListener(SettingActivity.this);
        rootView.findViewById(R.id.user_log_out).setOnClickListener(SettingActivity.this);
        rootView.findViewById(R.id.about_layout).setOnClickListener(SettingActivity.this);
        rootView.findViewById( R.id.change_password ).setOnClickListener( this );

        // getStringExtra returns null when the extra is absent, and TextUtils.isEmpty treats that
        // like an empty string. In that case the phone row and the change-password row keep their
        // layout visibility.
        phone = getIntent().getStringExtra( "phone" );
        if( !TextUtils.isEmpty(phone) ) {
            TextView phoneText = (TextView)rootView.findViewById( R.id.tv_phone_number );
            phoneText.setText(phone);

            rootView.findViewById(R.id.layout_phone_number).setVisibility(View.VISIBLE);
            rootView.findViewById( R.id.change_password ).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData() {
        // The default is false, so the button starts unselected until the flag has been turned on
        // once.
        disturbButton.setSelected(isDisturbEnabled());
    }

    private void saveDisturbSetting(boolean isEnabled) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("is_disturb", isEnabled).apply();
    }

    private boolean isDisturbEnabled() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("is_disturb", false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_disturb_btn:
                // The view is flipped first and its new state is then stored, which keeps the
                // preference equal to the button.
                disturbButton.setSelected(!disturbButton.isSelected());
                saveDisturbSetting(disturbButton.isSelected());
                break;
            case R.id.feed_back_layout:
                IntentUtils.openFeedback(this);
                break;
            case R.id.user_secret_protocol:
                IntentUtils.openWebPage(this, ApiUrls.secretProtocolUrl, getString(R.string.user_secret_protol));
                break;
            case R.id.check_version_layout:
                checkVersion();
                break;
            case R.id.about_layout:
                IntentUtils.openAbout(this);
                break;
            case R.id.user_log_out:
                // logout() sends its requests and broadcast first, and the screen closes
                // afterwards.
                logout();
                finish();
                break;
            case R.id.change_password:
                Intent intent = new Intent(SettingActivity.this, SMSIdentityActivity.class);
                // The target screen receives TYPE_SET_PASSWORD as its "sms_code" extra plus the
                // phone shown here.
                intent.putExtra("sms_code", SMSIdentityActivity.TYPE_SET_PASSWORD);
                intent.putExtra("phone",phone);
                startActivity(intent);
                break;
        }
    }

    /**
     * Tags the version request so the switch in onRequestSuccess handles only its reply.
     */
    private final int VERSION_REQUEST_CODE = 1;

    @Override
    public void onRequestSuccess(int code, String data) {
        super.onRequestSuccess(code, data);
        switch (code) {
            case VERSION_REQUEST_CODE:
                AppInitialEntity.VersionInfo info = ResponseParser.parseVersionInfo(data);
                if (info != null) {
                    String upgradeType = info.getUpgrade_type();
                    // An upgrade dialog opens only when upgrade_type is present and not 0 and the
                    // server's version_code is above the installed one. An upgrade_type of "1"
                    // with 12 against an installed 10 opens it, while "0", or 10 against 10, shows
                    // the newest-version toast. A null parse result shows nothing.
                    if (!TextUtils.isEmpty(upgradeType) && Integer.valueOf(upgradeType) != 0
                            && info.getVersion_code() > AppInfoUtil.getVersionCode(this))
                        UpdateManager.showUpgrade(this, true, info);
                    else
                        ToastUtils.show(this, R.string.newest_version);
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int code, FProtocol.NetDataProtocol.ResponseStatus status, String errorMsg) {
        super.onRequestFailed(code, status, errorMsg);
    }

    private void checkVersion() {
        String url;
        long localTime = System.currentTimeMillis() / 1000;
        // Signs the platform name and the device guid with the estimated server time, using the
        // same rule as the logout request.
        long serverTimestamp = HeydoApplication.instance.getServerTimestamp() + (localTime - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.paramPlatform, "ANDROID");
        params.put(ParamKeys.paramDeviceId, DeviceUtils.getGuid());
        url = SignUtils.sign(ApiUrls.versionUrl, params, String.valueOf(serverTimestamp));
        //发起请求
        newRequest().url(url).requestCode(VERSION_REQUEST_CODE).build().execute();
    }

    /**
     * Ends the session in this order: it clears the local login state, unbinds the push alias and
     * tells the server, logs out of the IM session, and finally broadcasts the logout.
     */
    public static void logout() {
        HeydoApplication.instance.clearLoginState();
        unbindPushAndRequestLogout();
        new ImLoginManager(HeydoApplication.instance).logout();
        broadcastLogout();
    }

    private static void unbindPushAndRequestLogout() {
        // 1.解绑推送
        PushManager.getInstance().unBindAlias(HeydoApplication.instance, HeydoApplication.instance.getUserInfo().getUser().get_uid(),true);
        // 2.发送注销请求
        String url;
        long localTime = System.currentTimeMillis() / 1000;
        long serverTimestamp = HeydoApplication.instance.getServerTimestamp() + (localTime - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.paramDeviceId, DeviceUtils.getGuid());
        url = SignUtils.sign(ApiUrls.logoutUrl, params, String.valueOf(serverTimestamp));
        // No callback is passed here, since the second argument is null, and nothing in this class
        // reads the reply.
        HttpRequestBuilder requestBuilder = new HttpRequestBuilder(HeydoApplication.instance, null);
        requestBuilder.url(url).method(FProtocol.HttpMethod.GET).build().execute();
    }

    private static void broadcastLogout() {
        // Any receiver registered for the "com.jt.iwala.LOGOUT" action gets this intent.
        Intent logoutIntent = new Intent("com.jt.iwala.LOGOUT");
        HeydoApplication.instance.sendBroadcast(logoutIntent);
    }
}
