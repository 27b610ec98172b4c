/*
 * Shows the user's current and total income and opens the withdrawal screens. initData takes the
 * shared UserInfo and calls requestUserInfo. A successful reply fills the two labels, stores the
 * fresh user in that UserInfo and posts a UserInfoEvent. Returning from any activity started for a
 * result repeats the request, so the numbers refresh after a withdrawal.
 */
package com.jt.iwala.personal.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.data.event.user.UserInfoEvent;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;

import de.greenrobot.event.EventBus;

public class PersonalIncomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The only request code this screen handles in either callback.
     */
    private static final int REQUEST_USER_INFO = 30;
    private TextView incomeView;
    private TextView totalIncomeView;
    private UserInfo userInfo;
    private UserEntity userEntity;

    @Override
    protected int getLayoutId() {
        return R.layout.personal_income_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_user_income);
    }

    @Override
    protected void initViews(View container) {
        incomeView = (TextView) container.findViewById(R.id.personal_income_value);
        totalIncomeView = (TextView) container.findViewById(R.id.personal_total_income_value);

        container.findViewById(R.id.personal_income_withdraw_cash).setOnClickListener(this);
        container.findViewById(R.id.personal_income_see_the_withdrawal_record).setOnClickListener(this);
        container.findViewById(R.id.personal_income_common_problem).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        userInfo = HeydoApplication.instance.getUserInfo();
        requestUserInfo(REQUEST_USER_INFO);
    }

    /**
     * Does nothing until a user has been parsed, so the labels keep their layout text until then.
     */
    protected void refreshViews() {
        if (userEntity != null) {
            incomeView.setText(String.valueOf(userEntity.getTicket()));
            totalIncomeView.setText(String.valueOf(userEntity.getTotal_ticket()));
        }
    }

    @Override
    public void onRequestFailed(int flag, FProtocol.NetDataProtocol.ResponseStatus status, String error) {
        // A failure only dismisses the loading indicator. No message is shown and the labels are
        // unchanged.
        switch (flag) {
            case REQUEST_USER_INFO:
                dismissLoading();
                break;
        }
    }

    @Override
    public void onRequestSuccess(int flag, String data) {
        switch (flag) {
            case REQUEST_USER_INFO:
                dismissLoading();
                userEntity = ResponseParser.parseUserEntity(data);
                // Only a successful parse updates the views and the shared UserInfo and posts the
                // event on the default EventBus. A failed parse leaves the old numbers
                // shown.
                if (userEntity.isSucc()) {
                    refreshViews();
                    userInfo.setUser(userEntity);
                    // The event is posted before setUserInfo. Both refer to the same userInfo
                    // object, whose user has just been replaced.
                    EventBus.getDefault().post(new UserInfoEvent(userInfo));
                    HeydoApplication.instance.setUserInfo(userInfo);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after every result, whatever its request or result code.
        requestUserInfo(REQUEST_USER_INFO);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_income_withdraw_cash:
                // Started for a result with code 0 so that returning from the withdrawal triggers
                // the refresh in onActivityResult.
                Intent intent = new Intent(this, PersonalWithdrawCashActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.personal_income_see_the_withdrawal_record:
                IntentUtils.startActivity(this, PersonalWithdrawalRecordActivity.class);
                break;
            case R.id.personal_income_common_problem:
                // Opens PersonalWithdrawCashActivity without a result, so returning from it does
                // not refresh the numbers.
                IntentUtils.startActivity(this, PersonalWithdrawCashActivity.class);
                break;
        }
    }
}
