/*
 * Runs the SMS verification step for registration, password retrieval and password setting,
 * picking the mode from the "sms_code" intent extra. requestSmsCode sends a signed request for a
 * code, and its REQUEST_SEND_SMS response fills smsEntity and starts a 60 second resend countdown
 * on the get-code button. submitIdentity can run only once smsEntity is set, because it reuses its
 * user_key and openId, and it sends the phone and code under the request code smsType.
 * onRequestSuccess routes each reply on that int to error hints or to the next activity, and a
 * RESULT_OK from that activity is passed back up before this one finishes.
 */
package com.jt.iwala.personal.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model.SMSEntity;
import com.jt.iwala.personal.entity.RegisterEntity;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The activity to get identity number from server.
 */

public class SMSIdentityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These values double as request types for onRequestSuccess and as request codes for
     * onActivityResult. REQUEST_SEND_SMS must stay different from all of them, since every
     * response is routed on the same int.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_RETRIEVE_PASSWORD = 2;
    public static final int TYPE_SET_PASSWORD = 3;
    public static final int TYPE_BIND_MOBILE = 4;

    private static final int REQUEST_SEND_SMS = 5;

    private int smsType;        // Identity for current sms action
    private TextView getCodeButton;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView codeFaultHint;
    private TextView phoneFaultHint;
    private Button submitButton;
    private int smsRequestState;
    /**
     * Holds the last parsed send-SMS response, set whether or not it succeeded; onClick only
     * submits once it is non-null.
     */
    private SMSEntity smsEntity;

    private RegisterEntity registerEntity;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    /**
     * Left empty because onCreate sets the layout itself and calls the private no-argument
     * initViews and initData instead.
     */
    @Override
    protected void initViews(View rootView) {

    }

    @Override
    protected void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here directly, since getLayoutId returns 0.
        setContentView(R.layout.activity_layout_sms);
        // The default 0 matches no TYPE_ constant, so initViews then leaves the title and submit
        // text as the layout gives them.
        smsType = getIntent().getIntExtra("sms_code", 0);

        // Must follow setContentView, since initViews looks every view up with findViewById.
        initViews();
        initData();
    }

    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.center_text);
        getCodeButton = (TextView) findViewById(R.id.button_get_identity);

        codeInput = (EditText) findViewById(R.id.et_input_identity_number);
        phoneInput = (EditText) findViewById(R.id.et_input_phone_number);
        codeFaultHint = (TextView) findViewById(R.id.tv_identity_number_fault_hint);
        phoneFaultHint = (TextView) findViewById(R.id.tv_phone_number_fault_hint);
        submitButton = (Button) findViewById(R.id.button_submit_identy);

        // TYPE_SET_PASSWORD also fixes the phone to the "phone" extra and disables editing,
        // because submitIdentity sends no phone for that type.
        switch (smsType) {
            case TYPE_REGISTER:
                titleText.setText(R.string.str_register);
                submitButton.setText(R.string.str_register);
                break;

            case TYPE_RETRIEVE_PASSWORD:
                titleText.setText(R.string.str_retrieve_password);
                submitButton.setText(R.string.str_retrieve_password);
                break;

            case TYPE_SET_PASSWORD:
                titleText.setText(R.string.str_set_password);
                submitButton.setText(R.string.str_set_password);
                phoneInput.setText(getIntent().getStringExtra("phone"));
                phoneInput.setEnabled(false);
                break;
            case TYPE_BIND_MOBILE:
                titleText.setText(R.string.str_bind_mobile);
                submitButton.setText(R.string.str_bind_mobile);
                break;

            default:
                break;
        }

        findViewById(R.id.img_back_btn).setOnClickListener(this);
        // This listener is removed by startCountdown and put back by countdownRunnable when the
        // countdown ends.
        findViewById(R.id.button_get_identity).setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back_btn:
                finish();
                break;

            case R.id.button_get_identity:
                requestSmsCode();
                break;

            case R.id.button_submit_identy:
                // A tap before any send-SMS reply has been parsed does nothing, since the request
                // needs smsEntity's user_key and openId.
                if (smsEntity != null) {
                    submitIdentity();
                }
                break;
        }
    }

    /**
     * Checks the inputs, builds signed parameters for smsType and sends them; the timestamp is the
     * server time plus seconds elapsed since the last launch, so a server time of 1000 with a
     * launch time of 900 and a current time of 950 seconds gives 1050.
     */
    private void submitIdentity() {
        // The phone must be exactly 11 characters; a shorter or longer entry shows a hint and
        // sends nothing.
        if (phoneInput.getText().length() != 11) {
            phoneFaultHint.setText(R.string.sms_tip1);
            phoneFaultHint.setVisibility(View.VISIBLE);
            return;
        } else {
            if(TextUtils.isEmpty(codeInput.getText())){
                codeFaultHint.setText(R.string.sms_tip2);
                codeFaultHint.setVisibility(View.VISIBLE);
                return;
            }
        }
        // 获取服务器校准后的请求时间戳
        String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        String url = null;
        String phoneNumber = phoneInput.getText().toString();
        // The code is upper-cased before sending, so "ab12" goes out as "AB12".
        String idNumber = codeInput.getText().toString().toUpperCase();

        switch (smsType) {
            case TYPE_REGISTER:
                params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
                params.put(Constants.ParamKeys.PHONE, phoneNumber);
                params.put(Constants.ParamKeys.CODE, idNumber);
                params.put(Constants.ParamKeys.SOURCE_TYPE, "4");
                params.put(Constants.ParamKeys.USER_KEY, smsEntity.user_key);
                params.put(Constants.ParamKeys.OPEN_ID, smsEntity.openId);
                params.put(Constants.ParamKeys.PLATFORM, "android");
                url = SignUtils.sign(Constants.ApiUrls.REGISTER_URL, params, currentTimeStamp);
                break;

            case TYPE_RETRIEVE_PASSWORD:
                params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
                params.put(Constants.ParamKeys.PHONE, phoneNumber);
                params.put(Constants.ParamKeys.CODE, idNumber);
                params.put(Constants.ParamKeys.USER_KEY, smsEntity.user_key);
                params.put(Constants.ParamKeys.OPEN_ID, smsEntity.openId);
                url = SignUtils.sign(Constants.ApiUrls.RETRIEVE_PASSWORD_URL, params, currentTimeStamp);
                break;

            case TYPE_SET_PASSWORD:
                params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
                params.put(Constants.ParamKeys.CODE, idNumber);
                params.put(Constants.ParamKeys.USER_KEY, smsEntity.user_key);
                params.put(Constants.ParamKeys.OPEN_ID, smsEntity.openId);
                url = SignUtils.sign(Constants.ApiUrls.SET_PASSWORD_URL, params, currentTimeStamp);
                break;
        }
        // The request type is smsType, so the response comes back to onRequestSuccess under the same
        // TYPE_ constant.
        newRequest().url(url).requestCode(smsType).build().execute();
    }

    /**
     * Each reply is routed on the request code given when it was sent: REQUEST_SEND_SMS from
     * requestSmsCode, or a TYPE_ constant from submitIdentity.
     */
    @Override
    public void onRequestSuccess(int type, String responseString) {
        super.onRequestSuccess(type, responseString);
        switch (type) {
            case REQUEST_SEND_SMS:
                smsEntity = ResponseParser.parseSmsEntity(responseString);
                if (smsEntity.isSucc()) {
                    phoneFaultHint.setVisibility(View.INVISIBLE);
                    codeFaultHint.setVisibility(View.INVISIBLE);
                    // 60 * 1000 ms becomes 60 seconds in startCountdown, during which the get-code
                    // button cannot be tapped.
                    startCountdown(60 * 1000);
                    if (smsEntity == null) {
                        ToastUtils.show(this, "获取验证码失败");
                    }
                } else{
                    // Server message_code 1 points the error at the phone field, 2 at the code
                    // field and 3 at a toast; any other code changes nothing.
                    switch (smsEntity.getMessage_code()){
                        case 1:
                            phoneFaultHint.setVisibility(View.VISIBLE);
                            codeFaultHint.setVisibility(View.INVISIBLE);
                            phoneFaultHint.setText(smsEntity.getError());
                            break;
                        case 2:
                            phoneFaultHint.setVisibility(View.INVISIBLE);
                            codeFaultHint.setVisibility(View.VISIBLE);
                            codeFaultHint.setText(smsEntity.getError());
                            break;
                        case 3:
                            ToastUtils.show(this,smsEntity.getError());
                            break;
                    }

                }
                break;

            case TYPE_REGISTER:
                registerEntity = ResponseParser.parseRegisterEntity(responseString);
                if (registerEntity.isSucc()) {
                    phoneFaultHint.setVisibility(View.INVISIBLE);
                    codeFaultHint.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(SMSIdentityActivity.this, SetPersonalInfoActivity.class);
                    // Picture 0 is passed as the male head and picture 1 as the female head, so
                    // the reply must hold at least two pictures.
                    intent.putExtra("head_url_male", registerEntity.data.pictures.get(0).picture_url);
                    intent.putExtra("head_url_female", registerEntity.data.pictures.get(1).picture_url);
                    intent.putExtra("birthday", registerEntity.data.birth_date);

                    // Requested under TYPE_REGISTER so that onActivityResult can close this screen
                    // when the next step returns RESULT_OK.
                    startActivityForResult(intent, TYPE_REGISTER);
                } else {
                    if(registerEntity.getMessage_code() == 1){
                        phoneFaultHint.setVisibility(View.VISIBLE);
                        phoneFaultHint.setText(registerEntity.getError());
                        codeFaultHint.setVisibility(View.INVISIBLE);
                    }else {
                        codeFaultHint.setText(registerEntity.getError());
                        codeFaultHint.setVisibility(View.VISIBLE);
                        phoneFaultHint.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case TYPE_RETRIEVE_PASSWORD:
            case TYPE_SET_PASSWORD:
                try {
                    JSONObject response = new JSONObject(responseString);
                    // These two types read the raw JSON instead of an entity: "status" must equal
                    // "success", otherwise "message_code" and "error" choose which hint shows.
                    if ("success".equals(response.getString("status"))) {
                        Intent intent = new Intent(SMSIdentityActivity.this, SettingPasswordActivity.class);
                        // The next screen receives the same "sms_code" extra, so it knows whether
                        // a password is being retrieved or set.
                        intent.putExtra("sms_code",smsType);
                        startActivityForResult(intent, smsType);
                    }else{
                        int messageCode = response.getInt("message_code");
                        String error = response.getString("error");
                        if(messageCode == 1){
                            phoneFaultHint.setVisibility(View.VISIBLE);
                            phoneFaultHint.setText(error);
                            codeFaultHint.setVisibility(View.INVISIBLE);
                        }else {
                            codeFaultHint.setText(error);
                            codeFaultHint.setVisibility(View.VISIBLE);
                            phoneFaultHint.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // a malformed response is ignored
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the following step reports RESULT_OK, the result is passed on and this screen
        // finishes, unwinding the whole chain to its caller.
        switch (requestCode) {
            case TYPE_REGISTER:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            case TYPE_RETRIEVE_PASSWORD:
            case TYPE_SET_PASSWORD:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int type, FProtocol.NetDataProtocol.ResponseStatus status,String responseString) {
        super.onRequestFailed(type, status,responseString);
        switch (type){
            // Only a failed send-SMS request gives feedback here; failed submissions are left to
            // the base class.
            case REQUEST_SEND_SMS:
                ToastUtils.show(this,"获取验证码失败");
                break;
        }
    }

    /**
     * Send SMS to server to get identity number for current type.
     */
    private void requestSmsCode() {
        // Old hints are cleared first, so only errors from this attempt stay visible.
        phoneFaultHint.setVisibility(View.INVISIBLE);
        codeFaultHint.setVisibility(View.INVISIBLE);
        // Uses the same 11-character rule as submitIdentity, but reports the problem in a toast
        // instead of a hint.
        if (phoneInput.getText().length() != 11) {
            ToastUtils.show(this,R.string.sms_tip1);
            return;
        }
        // Focus moves to the code field straight away, ready for the code that arrives by SMS.
        codeInput.requestFocus();
        String phoneNumber = phoneInput.getText().toString();
        // 获取服务器校准后的请求时间戳
        String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.PHONE, phoneNumber);
        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());

        // The server is told which flow the code is for: "0" register, "1" retrieve password, "2"
        // set password; any other smsType adds no SMS_TYPE.
        switch (smsType) {
            case TYPE_REGISTER:
                params.put(Constants.ParamKeys.SMS_TYPE, "0");
                break;

            case TYPE_RETRIEVE_PASSWORD:
                params.put(Constants.ParamKeys.SMS_TYPE, "1");
                break;

            case TYPE_SET_PASSWORD:
                params.put(Constants.ParamKeys.SMS_TYPE, "2");
                break;
        }

        String url = SignUtils.sign(Constants.ApiUrls.SEND_SMS_URL, params, currentTimeStamp);
        newRequest().url(url).requestCode(REQUEST_SEND_SMS).build().execute();
    }

    /**
     * Seconds left before the get-code button works again; startCountdown sets it and
     * countdownRunnable counts it down.
     */
    private long countdownSeconds = 0;
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs once a second on the button's handler; from 60 the first run shows 59, and the
            // run that reaches 0 restores the label, listener and color instead of posting again.
            countdownSeconds--;
            if (countdownSeconds != 0) {
                getCodeButton.setText(getString(R.string.identity_number_retry, countdownSeconds));
                getCodeButton.postDelayed(this, 1000);
            } else {
                getCodeButton.setText(R.string.get_identity_number);
                getCodeButton.setOnClickListener(SMSIdentityActivity.this);
                // Restores the full-opacity text color, after startCountdown had shown the same
                // color at lower alpha.
                getCodeButton.setTextColor(0xFFE72A2E);
            }
        }
    };

    private void startCountdown(long countdownMillis) {
        // Millis become whole seconds, so 60000 gives 60.
        countdownSeconds = countdownMillis / 1000;
        getCodeButton.post(countdownRunnable);
        // Removing the listener while the countdown runs stops repeated taps from sending more SMS
        // requests.
        getCodeButton.setOnClickListener(null);
        getCodeButton.setTextColor(0xB3E72A2E);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending countdown callbacks are removed so that none run against this destroyed
        // activity's views.
        getCodeButton.removeCallbacks(countdownRunnable);
    }
}
