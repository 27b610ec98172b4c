/*
 * Asks the server for the app's initial data, then always opens the main screen and finishes,
 * whatever the outcome. initData signs a request that carries the device guid and a timestamp
 * aligned to the server clock. The request framework answers with REQUEST_INITIAL through
 * onRequestSuccess or onRequestFailed. Both lead to openMain, and the only difference is whether
 * version info is attached.
 */
package com.jt.iwala;

import android.content.Intent;
import android.os.Bundle;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.main.FcMainActivity;
import com.jt.iwala.data.model_new.AppInitialEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

/**
 * The launcher (also opened by a push notification while logged out): asks the server for the app's initial data,
 * then opens the main screen with the newest build ("upgrade_info") and the push that opened the app ("push").
 */
public class FirstActicity extends BaseActivity {
    private static final int REQUEST_INITIAL = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.first_activity;
    }

    @Override
    protected void initData() {
        // Estimates the server's current time in seconds as the server timestamp plus the local
        // seconds since it was taken. For example, server 1000 taken at local 900, with local now
        // 960, gives 1060. HeydoApplication.onCreate sets both values to the same local second, so
        // with those values the result equals the local clock.
        long ts = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PLATFORM, "ANDROID");
        newRequest().url(SignUtils.sign(ApiUrls.APP_INITIAL, params, String.valueOf(ts)))
                .requestCode(REQUEST_INITIAL).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String data) {
        AppInitialEntity entity = ResponseParser.parse(data, AppInitialEntity.class);
        // A response that parses but reports failure is handled like a network failure: the main
        // screen opens with no upgrade info.
        openMain(entity.isSucc() ? entity.getVersion_info() : null);
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String message) {
        openMain(null);
    }

    private void openMain(AppInitialEntity.VersionInfo versionInfo) {
        Intent intent = new Intent(this, FcMainActivity.class);
        if (versionInfo != null) {
            intent.putExtra("upgrade_info", versionInfo);
        }
        // The launcher's own push bundle is handed on, so a notification that started the app
        // still reaches the main screen.
        Bundle push = getIntent().getBundleExtra("push");
        if (push != null) {
            intent.putExtra("push", push);
        }
        // The flag is set before startActivity, so it is already true when the main screen is
        // created.
        AppState.initialized = true;
        startActivity(intent);
        // finish removes the launcher from the back stack, so going back from the main screen does
        // not return here.
        finish();
    }
}
