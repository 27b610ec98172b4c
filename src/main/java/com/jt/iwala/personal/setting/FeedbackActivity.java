/*
 * Lets the user type and send feedback, and keeps unsent text as a draft between visits. It also
 * offers a bottom dialog that copies the weixin_subscribe_number string to the clipboard. The
 * draft is stored under the "feedback" key of the "local_data" preferences: initViews puts it back
 * into the editor and onDestroy writes the editor's text out again. A "success" reply clears the
 * editor before finishing, so the draft saved afterwards is empty. The send button, the contact
 * row and both dialog buttons all use the one onClick.
 */
package com.jt.iwala.personal.setting;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText feedbackEdit;
    private TextView wordCountText;
    private TextView sendButton;

    /**
     * Built on first use in showCopyDialog and then reused, so its click listeners are attached
     * only once.
     */
    private Dialog copyDialog;

    /**
     * Both are set in initData, and the copy button's click uses them.
     */
    private ClipboardManager clipboardManager;
    private ClipData clipData;


    /**
     * Used only for the remaining-character display in the text watcher.
     */
    private final int maxLength = 500;

    /**
     * 提交反馈的请求码
     */
    private final int FEEDBACK_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_feedback);
    }

    @Override
    protected void initViews(View rootView) {
        initSendButton();
        wordCountText = (TextView) findViewById(R.id.tv_num_words);
        feedbackEdit = (EditText) findViewById(R.id.edit_feedback);
        // Restores the draft saved by saveDraft, or an empty string when none exists, then places
        // the cursor after its last character.
        SharedPreferences sharedPreferences = getSharedPreferences("local_data", MODE_APPEND);
        feedbackEdit.setText(sharedPreferences.getString("feedback", ""));
        feedbackEdit.setSelection(feedbackEdit.getText().length());
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the characters left, padded on the left to a width of three: 495 stays
                // "495", 50 becomes " 50", and 7 becomes "  7".
                int changedValue = maxLength - editable.length();

                if (changedValue >= 100) {
                    wordCountText.setText(String.valueOf(changedValue));
                } else if (changedValue >= 10) {
                    wordCountText.setText(" " + changedValue);
                } else {
                    wordCountText.setText("  " + changedValue);
                }
            }
        });

        findViewById(R.id.other_relation_way_container).setOnClickListener(this);
    }

    private void initSendButton() {
        // Reuses the right_text view as the send action, making it visible with the send label.
        sendButton = (TextView) findViewById(R.id.right_text);
        sendButton.setText(R.string.send);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right_text:
                String feedback = feedbackEdit.getText().toString();
                // Empty text is ignored, so nothing is sent and no message appears.
                if (!TextUtils.isEmpty(feedback)) {
                    submitFeedback(feedback);
                }
                break;
            case R.id.other_relation_way_container:
                showCopyDialog();
                break;
            // btn_cancel and btn_two belong to the copy dialog, whose buttons share this listener.
            case R.id.btn_cancel:
                copyDialog.dismiss();
                break;
            case R.id.btn_two:
                // Puts the clip prepared in initData on the clipboard, then closes the dialog.
                clipboardManager.setPrimaryClip(clipData);
                copyDialog.dismiss();
                break;
        }
    }

    /**
     * commit() stores synchronously, so the draft is written before onDestroy returns.
     */
    private void saveDraft() {
        getSharedPreferences("local_data", MODE_APPEND).edit().putString("feedback", feedbackEdit.getText().toString()).commit();
    }

    @Override
    protected void initData() {
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipData = ClipData.newPlainText("text", getString(R.string.weixin_subscribe_number));
    }

    private void showCopyDialog() {
        if (copyDialog == null) {
            copyDialog = new Dialog(this, R.style.dialog_style_bottom);
            copyDialog.setContentView(R.layout.portrait_select_dialog);
            // btn_one is hidden and btn_two is relabeled as the copy action, reusing the dialog
            // layout for a two-button choice.
            View viewCamera = copyDialog.findViewById(R.id.btn_one);
            viewCamera.setVisibility(View.GONE);
            TextView viewSelect = (TextView) copyDialog.findViewById(R.id.btn_two);
            viewSelect.setText(R.string.str_copy_weixin_subscribe_num);
            viewSelect.setOnClickListener(this);
            View viewCancel = copyDialog.findViewById(R.id.btn_cancel);
            viewCancel.setOnClickListener(this);
        }

        copyDialog.show();
    }


    /***
     * 提交反送意见
     *
     * @param feedback
     */
    private void submitFeedback(String feedback) {
        String url;
        // Uses the same timestamp rule as the other signed requests: the saved server time plus
        // local seconds since getLastLaunchTime(). It is signed together with the device guid and
        // the feedback text.
        long localTime = System.currentTimeMillis() / 1000;
        long serverTimestamp = HeydoApplication.instance.getServerTimestamp() + (localTime - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.paramDeviceId, DeviceUtils.getGuid());
        params.put(ParamKeys.paramContent, feedback);
        url = SignUtils.sign(ApiUrls.feedbackUrl, params, String.valueOf(serverTimestamp));
        //发起请求
        newRequest().url(url).requestCode(FEEDBACK_REQUEST_CODE).build().execute();
    }

    @Override
    public void onRequestSuccess(int code, String response) {
        super.onRequestSuccess(code, response);
        switch (code) {
            case FEEDBACK_REQUEST_CODE:
                try {
                    JSONObject http = new JSONObject(response);
                    // Only a "success" status counts, and clearing the editor before finish()
                    // makes onDestroy save an empty draft. Any other status shows "error_message"
                    // and keeps the text. A reply that is not JSON or lacks these keys is only
                    // printed.
                    if ("success".equals(http.getString("status"))) {
                        ToastUtils.show(this, "提交成功");
                        feedbackEdit.setText("");
                        finish();
                    } else {
                        ToastUtils.show(this, http.getString("error_message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int code, FProtocol.NetDataProtocol.ResponseStatus status, String errorMsg) {
        // Nothing beyond the base class runs on failure, and the typed text stays in the editor.
        super.onRequestFailed(code, status, errorMsg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, so the draft survives whenever the screen closes without a
        // successful send.
        saveDraft();
    }
}
