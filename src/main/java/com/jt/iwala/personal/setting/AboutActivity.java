/*
 * Shows the installed version name and opens the protocol web page. It also counts quick taps on
 * the version row to start CaiDanActivity, with clickCount and lastClickTime carrying the run of
 * taps between onClick calls.
 */
package com.jt.iwala.personal.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.IntentUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionText;
    private int clickCount;
    private long lastClickTime;

    @Override
    protected int getLayoutId() {
        return R.layout.about_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_about);
    }

    @Override
    protected void initViews(View rootView) {
        versionText = (TextView) rootView.findViewById(R.id.about_version);

        findViewById(R.id.tv_about_protocol).setOnClickListener(this);
        findViewById(R.id.app_version_name).setOnClickListener(this);

    }

    @Override
    protected void initData() {
        String versionName;
        try {
            // If VersionUtil throws, the screen shows "1.0.0" instead of failing.
            versionName = VersionUtil.getVersionName(this);
        }
        catch (Exception e) {
            e.printStackTrace();
            versionName = "1.0.0";
        }
        versionText.setText(versionName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_about_protocol:
                openProtocol();
                break;
            case R.id.app_version_name:
                long currentTime = System.currentTimeMillis();
                // A tap less than 1000 ms after the previous one extends the run, and a slower tap
                // starts a new run at 1. Taps at 0, 400, 800, 1200, 1600 and 2000 ms reach 6.
                if (currentTime - lastClickTime < 1000) {
                    ++clickCount;
                }
                else {
                    clickCount = 1;
                }
                lastClickTime = currentTime;

                // six quick taps on the version open the hidden info page
                if (clickCount == 6) {
                    // Clearing the time makes the next tap start a new run at 1, so a seventh
                    // quick tap does not open the page again.
                    lastClickTime = 0;
                    startActivity(new Intent(this, CaiDanActivity.class));
                }
                break;

        }
    }

    private void openProtocol() {
        IntentUtils.openWebPage(this, ApiUrls.protocolUrl, getString(R.string.about_protocol));
    }
}
