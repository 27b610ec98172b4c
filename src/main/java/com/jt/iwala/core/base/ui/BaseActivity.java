/*
 * Gives every screen a shared frame: a title bar with a back button around the subclass layout,
 * one reused loading dialog, and HTTP requests whose replies come back to this activity's
 * callbacks. onCreate calls getLayoutId, getTitleText, initViews and then initData, so subclasses
 * that use the frame override those hooks rather than onCreate. requestUserInfo and refreshSig put
 * uid and guid into the parameters, sign the URL with serverTimestamp, and tag the call with the
 * caller's requestCode so onRequestSuccess can tell the replies apart.
 */
package com.jt.iwala.core.base.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.f1llib.callback.RequestCallback;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

/**
 * Base of the app's screens. When getLayoutId() is above 0 the screen is that layout under a title
 * bar (hidden when getTitleText() is null), then initViews(content) and initData() run; otherwise the
 * subclass sets its own content. Replies of newRequest() come to onRequestSuccess / onRequestFailed.
 */
public abstract class BaseActivity extends AppCompatActivity implements RequestCallback {
    /**
     * Created by the first showLoading call and reused after that; only its cancelable flag
     * changes between calls.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        // With the default 0 nothing below runs: no frame is built, and neither initViews nor
        // initData is called.
        if (layoutId > 0) {
            setContentView(R.layout.base_title_activity);
            ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
            // attachToRoot is true, so the subclass layout becomes a child of base_content;
            // content, not the inflated view, is what initViews receives.
            getLayoutInflater().inflate(layoutId, content, true);
            String title = getTitleText();
            if (title == null) {
                findViewById(R.id.base_title_bar).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.base_title_text)).setText(title);
            }
            // The back button is wired even when the title bar is hidden.
            findViewById(R.id.base_title_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Views are set up before initData, so data loading can fill them.
            initViews(content);
            initData();
        }
    }

    protected int getLayoutId() {
        return 0;
    }

    protected String getTitleText() {
        return null;
    }

    protected void initViews(View rootView) {
    }

    protected void initData() {
    }

    /** The title bar's right button (hidden until asked for). */
    protected TextView getRightTitleView() {
        TextView right = (TextView) findViewById(R.id.right_text);
        right.setVisibility(View.VISIBLE);
        return right;
    }

    protected HttpRequestBuilder newRequest() {
        return new HttpRequestBuilder(this, this);
    }

    @Override
    public void onRequestSuccess(int requestCode, String data) {
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
    }

    protected void showLoading() {
        showLoading(true);
    }

    /**
     * With cancelable false, back presses do not close the dialog; only dismissLoading does.
     */
    protected void showLoading(boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void dismissLoading() {
        // The isShowing check makes the call harmless when nothing is shown, as in onDestroy.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Asks for the logged-in user's info; the reply comes with requestCode. */
    protected void requestUserInfo(int requestCode) {
        // Needs a logged-in user: a null user info or user would throw here.
        requestUserInfo(requestCode, HeydoApplication.instance.getUserInfo().getUser().get_uid());
    }

    /** Asks for a user's info; the reply (ResponseParser.parseUserEntity) comes with requestCode. */
    protected void requestUserInfo(int requestCode, String uid) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.UID, uid);
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        newRequest().url(SignUtils.sign(Constants.ApiUrls.USER_INFO, params, serverTimestamp()))
                .requestCode(requestCode).build().execute();
    }

    /** Asks for a new IM signature of the logged-in user; the reply carries "sig". */
    protected void refreshSig(int requestCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.UID, HeydoApplication.instance.getUserInfo().getUser().get_uid());
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        newRequest().url(SignUtils.sign(Constants.ApiUrls.REFRESH_SIG, params, serverTimestamp()))
                .requestCode(requestCode).build().execute();
    }

    /**
     * Estimates the server's current time in seconds: the stored server timestamp plus the seconds
     * elapsed since lastLaunchTime. For example, a stored server time of 1000 and a launch 30
     * seconds ago give "1030".
     */
    protected static String serverTimestamp() {
        return String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
    }

    @Override
    protected void onDestroy() {
        // Dismisses before super so the dialog is not left attached to a destroyed window.
        dismissLoading();
        super.onDestroy();
    }
}
