/*
 * Shows a read-only block of device, app and build details, built once in initViews, with an OK
 * button that only closes the screen. Nothing is loaded in initData.
 */
package com.jt.iwala.personal.setting;

import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.util.AppInfoUtil;
import com.jt.iwala.util.ChannelUtil;
import com.f1llib.utils.NetworkUtils;

public class CaiDanActivity extends BaseActivity {
    private TextView infoText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_caidan;
    }

    @Override
    protected String getTitleText() {
        return "彩蛋";
    }

    @Override
    protected void initViews(View rootView) {
        infoText = (TextView) findViewById(R.id.txt_caidan_info);

        infoText.setText(buildDeviceInfo());

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {

    }

    private String buildDeviceInfo() {
        // Concatenating with "" turns a null ANDROID_ID into the text "null". The same prefix is
        // used below for the IP, the device guid and the FC_BUILD meta-data.
        String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        StringBuilder sb = new StringBuilder();
        // Each line is a label, " : " and a value, followed by a newline. The last line reads
        // "debug" when ApiUrls.testHost equals ApiUrls.releaseHost and "release" otherwise.
        sb.append("设备名称 : ").append(Build.MANUFACTURER + " " + Build.DEVICE).append("\n")
                .append("系统名称 : ").append("Android").append("\n")
                .append("系统版本 : ").append(Build.VERSION.RELEASE).append("\n")
                .append("设备Android id : ").append(androidId).append("\n")
                .append("应用版本 : ").append(AppInfoUtil.getAppVersion(this)).append("\n")
                .append("IP : ").append("" + NetworkUtils.getIpAddress(this)).append("\n")
                .append("设备标识 : ").append("" + DeviceUtils.getGuid()).append("\n")
                .append("渠道号 : ").append(ChannelUtil.getChannel(this)).append("\n")
                .append("build流水号 : ").append("" + AppInfoUtil.getMetaData(this, "FC_BUILD")).append("\n")
                .append("是否测试环境 : ").append(ApiUrls.testHost.equals(ApiUrls.releaseHost) ?
                        "debug" : "release").append("\n");

        return sb.toString();
    }
}
