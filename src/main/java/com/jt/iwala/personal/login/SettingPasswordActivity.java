/*
 * Lets the user type a new password, enables the finish button once it has at least eight
 * characters, and sends the encrypted password as a signed GET request. onCreate reads the intent
 * to pick the mode, then initViews wires the back button, the finish button and the text watcher.
 * A finish click runs submitPassword. onRequestSuccess handles the reply under
 * REQUEST_SET_PASSWORD: in retrieve mode it passes the parsed user to onUserLoggedIn, otherwise it
 * returns RESULT_OK to the caller and closes.
 */
package com.jt.iwala.personal.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.utils.PasswordEncrypter;
import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.personal.LoginBaseActivity;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

public class SettingPasswordActivity extends LoginBaseActivity implements
		View.OnClickListener {
	/**
	 * Request code given to the request in submitPassword and matched in onRequestSuccess to route
	 * the reply.
	 */
	private static final int REQUEST_SET_PASSWORD = 1;
	private EditText passwordEdit;
	private View finishButton;
    /**
     * Chooses what a successful reply does: log the user in, or just return to the caller.
     */
    private boolean retrievingPassword;
    private UserInfo userInfo3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_password);
        // A missing "sms_code" extra reads as 0, and the mode is retrieve only when the value
        // equals SMSIdentityActivity.TYPE_RETRIEVE_PASSWORD.
        retrievingPassword = getIntent().getIntExtra("sms_code", 0) == SMSIdentityActivity.TYPE_RETRIEVE_PASSWORD;

		initViews();
		initData();
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

	private void initViews() {
		findViewById(R.id.img_back_btn).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.center_text);
		title.setText(R.string.str_set_password);
        finishButton =findViewById(R.id.button_finish);
		finishButton.setOnClickListener(this);
		// Starts selected, meaning disabled, because the field is empty at first.
		finishButton.setSelected(true);
		passwordEdit = (EditText) findViewById(R.id.et_input_password);
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
             
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
              
			}

			@Override
			public void afterTextChanged(Editable s) {
				// "Selected" marks the finish button as disabled until the password is long enough
				if (s.length() >= 8) {
					finishButton.setSelected(false);
				} else {
					finishButton.setSelected(true);
				}
			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initViews(View v) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back_btn:
			finish();
			break;
		case R.id.button_finish:
			// A click while the button is selected does nothing, so no request is sent for a
			// password under eight characters.
			if (!finishButton.isSelected()) {
				submitPassword();
			}
			break;
		}
	}

	@Override
	public void onRequestSuccess(int requestWhat, String response) {
		super.onRequestSuccess(requestWhat, response);
		switch (requestWhat) {
		case REQUEST_SET_PASSWORD:
			UserInfo bean = ResponseParser.parseUserInfo(response);
			// Only a reply that parses as successful changes state; any other reply shows a
			// failure toast and keeps the screen open.
			if (bean.isSucc()) {
                if(retrievingPassword){
                    onUserLoggedIn(bean);
                }else{
                    setResult(RESULT_OK);
                    finish();
                }
			} else {
                ToastUtils.show(this,"修改密码失败");
			}
			break;
		}
	}

	private void submitPassword() {
		// Seconds since the epoch, shifted by getServerTimestamp() minus getLastLaunchTime(); for
		// example now 560, launch 500 and server 1000 give 1060.
		String timestamp = String.valueOf(System.currentTimeMillis()/1000 - HeydoApplication.instance.getLastLaunchTime() + HeydoApplication.instance.getServerTimestamp())  ;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		// The password goes through PasswordEncrypter.encrypt, not as the raw text typed.
		params.put(Constants.ParamKeys.PASSWORD,
				PasswordEncrypter.encrypt(passwordEdit.getText().toString()));
		// SignUtils.sign builds the final request URL from the base URL, the parameters and the
		// timestamp.
		String url = SignUtils.sign(Constants.ApiUrls.UPDATE_PASSWORD_URL, params, timestamp);

		newRequest().url(url).method(FProtocol.HttpMethod.GET)
				.requestCode(REQUEST_SET_PASSWORD).build().execute();
	}
}
