/*
 * Lets the user turn tickets into a cash withdrawal. initData shows the cached balance and sends a
 * fresh profile request and a ticket-to-money request, whose whole-number part becomes the
 * withdrawal cap; a successful profile reply asks for the cap again. Pressing withdraw checks
 * amount, account and name in that order and copies each into a field. A confirmation dialog shows
 * those values, and its OK button sends the signed withdraw request. The reply opens a success
 * dialog that closes the page, or shows a failure toast.
 */
package com.jt.iwala.personal.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.RateMoneyEntity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.WithdrawEntity;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;
import java.util.Map;

public class PersonalWithdrawCashActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These three IDs must stay distinct so that onRequestSuccess and onRequestFailed can route the
     * replies.
     */
    private static final int REQUEST_USER = 64;
    private static final int REQUEST_WITHDRAW = REQUEST_USER + 1;
    private static final int REQUEST_RATE = REQUEST_WITHDRAW + 1;

    /**
     * Smallest amount validateAmount accepts; it is also inserted into the too-small message.
     */
    private static final int MIN_WITHDRAW_AMOUNT = 10;

    /**
     * Starts as the cached profile and is replaced when REQUEST_USER succeeds; its ticket count
     * drives the rate request.
     */
    private UserEntity userEntity;
    private TextView ticketView;
    private TextView cashView;
    private EditText amountInput;
    private EditText accountInput;
    private EditText nameInput;
    private TextView hintView;
    /**
     * Whole-number cap from the rate reply; it stays 0 until that reply arrives, so before then
     * every amount of at least 10 is rejected as too much.
     */
    private int maxWithdrawAmount;
    /**
     * Set by the validate methods only when the check passes, then read by the confirm dialog and
     * requestWithdraw.
     */
    String withdrawAccount = "";
    String withdrawName = "";
    String withdrawAmount = "";



    @Override
    protected int getLayoutId() {
        return R.layout.personal_withdraw_cash_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_withdraw_cash);
    }

    @Override
    protected void initViews(View contentView) {
        ticketView = (TextView)findViewById(R.id.personal_withdraw_current_ticket);
        cashView = (TextView)findViewById(R.id.personal_withdraw_current_cash);
        amountInput = (EditText)findViewById(R.id.personal_withdraw_cash);
        accountInput = (EditText)findViewById(R.id.personal_withdraw_pay_account);
        nameInput = (EditText)findViewById(R.id.personal_withdraw_name);
        findViewById(R.id.personal_withdraw).setOnClickListener(this);
        findViewById(R.id.personal_withdraw_protocol).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        userEntity = HeydoApplication.instance.getUserInfo().getUser();
        // Both requests start at once; a successful REQUEST_USER reply sends the rate request
        // again with the refreshed ticket count.
        requestUserInfo(REQUEST_USER, userEntity.get_uid());
        requestMaxWithdrawAmount();
        // Fills the views from the cache straight away; the replies refresh them later.
        updateBalanceViews();
    }

    private void submitWithdrawal() {
        // Short-circuits: the first failing check shows its toast and skips the rest, so at most
        // one toast appears.
        if (validateAmount() && validateAccount() && validateName()) {
            showConfirmDialog();
        }
    }

    private void showConfirmDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View bodyView = factory.inflate(R.layout.withdrawal_info_body, null);
        TextView amountView = (TextView)bodyView.findViewById(R.id.withdraw_info_amount);
        amountView.setText(withdrawAmount);
        TextView accountView = (TextView)bodyView.findViewById(R.id.withdraw_info_account);
        accountView.setText(withdrawAccount);
        TextView nameView = (TextView)bodyView.findViewById(R.id.withdraw_info_name);
        nameView.setText(withdrawName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The withdraw request goes out only from OK; the give-up button just closes the dialog.
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestWithdraw();
            }
        });
        builder.setNegativeButton(R.string.str_give_up, null);
        builder.setTitle(R.string.withdrawal_info_title);
        builder.setView(bodyView);
        AlertDialog dialog = builder.create();
        // Outside touches can't close it, so the user has to press one of the buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void requestWithdraw() {
        showLoading(false);
        // Server time estimate in seconds: server timestamp plus seconds since the last launch,
        // used to sign the URL.
        long sinceLaunch = System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime();
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + sinceLaunch);
        Map<String, String> params = new HashMap<String, String>();
        params.put("guid", DeviceUtils.getGuid());
        params.put(Constants.ParamKeys.ACCOUNT_TYPE, "0");
        params.put(Constants.ParamKeys.ACCOUNT, withdrawAccount);
        params.put(Constants.ParamKeys.REAL_NAME, withdrawName);
        // Values come from the fields set during validation, not read again from the inputs.
        params.put(Constants.ParamKeys.AMOUNT, withdrawAmount);
        params.put(Constants.ParamKeys.WITHDRAW_TYPE, "1");
        String url = SignUtils.sign(Constants.ApiUrls.WITHDRAW, params, timestamp);
        newRequest()
                .url(url)
                .requestCode(REQUEST_WITHDRAW)
                .build()
                .execute();
    }

    private void requestMaxWithdrawAmount() {
        // No request is sent while no profile is held.
        if (userEntity != null) {
            long sinceLaunch = System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime();
            String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + sinceLaunch);
            Map<String, String> params = new HashMap<String, String>();
            params.put("guid", DeviceUtils.getGuid());
            // Sends the ticket count as text; the reply's money is the cash value of those
            // tickets.
            params.put(Constants.ParamKeys.TICKET, userEntity.getTicket() + "");
            String url = SignUtils.sign(Constants.ApiUrls.TICKET_TO_MONEY, params, timestamp);
            newRequest()
                    .url(url)
                    .requestCode(REQUEST_RATE)
                    .build()
                    .execute();
        }
    }

    private boolean validateAmount() {
        boolean valid = false;
        if (amountInput != null) {
            String amount = amountInput.getText().toString();
            // Empty input shows a toast; input with any non-digit character fails with no toast at
            // all.
            if (TextUtils.isEmpty(amount)) {
                ToastUtils.show(this, R.string.withdrawal_value_empty);
            } else if (TextUtils.isDigitsOnly(amount)) {
                // E.g. with maxWithdrawAmount 25: "9" is too little, "30" is too much, and "10"
                // through "25" pass and are stored in withdrawAmount.
                int amountValue = Integer.valueOf(amount);
                if (amountValue < MIN_WITHDRAW_AMOUNT) {
                    ToastUtils.show(this, getString(R.string.withdrawal_value_too_less, MIN_WITHDRAW_AMOUNT));
                } else if(amountValue > maxWithdrawAmount){
                    ToastUtils.show(this, R.string.withdrawal_value_too_much);
                } else {
                    valid = true;
                    withdrawAmount = amount;
                }
            }
        }
        return valid;
    }

    private boolean validateAccount() {
        boolean valid = false;
        if (accountInput != null) {
            String account = accountInput.getText().toString();
            if (TextUtils.isEmpty(account)) {
                ToastUtils.show(this, R.string.withdrawal_address_empty);
            } else {
                valid = true;
                withdrawAccount = account;
            }
        }
        return valid;
    }

    private boolean validateName() {
        boolean valid = false;
        if (nameInput != null) {
            String name = nameInput.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(this, R.string.withdrawal_name_empty);
            } else {
                valid = true;
                withdrawName = name;
            }
        }
        return valid;
    }

    protected void updateBalanceViews() {
        // Shows the ticket count and the current cap, formatted by the withdraw_yuan string.
        ticketView.setText(userEntity.getTicket() + "");
        cashView.setText(getString(R.string.withdraw_yuan, maxWithdrawAmount));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.personal_withdraw:
                submitWithdrawal();
                break;
            case R.id.personal_withdraw_protocol:
                showInstructionDialog();
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, String data) {
        switch (requestId) {
            case REQUEST_USER:
                dismissLoading();
                // A reply that is not a success keeps the old profile and views.
                UserEntity entity = ResponseParser.parseUserEntity(data);
                if (entity.isSucc()) {
                    userEntity = entity;
                    updateBalanceViews();
                    // Asks again for the cap using the new ticket count.
                    requestMaxWithdrawAmount();
                }
                break;
            case REQUEST_WITHDRAW:
                dismissLoading();
                WithdrawEntity withdrawEntity = ResponseParser.parseWithdraw(data);
                handleWithdrawResult(withdrawEntity.isSucc(), withdrawEntity.getDesc());
                break;
            case REQUEST_RATE:
                RateMoneyEntity rateMoneyEntity = ResponseParser.parseRateMoney(data);
                if (rateMoneyEntity.isSucc()) {
                    // The cast drops the fraction: money 25.9 becomes a cap of 25.
                    maxWithdrawAmount = (int)rateMoneyEntity.getMoney();
                    updateBalanceViews();
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status, String error) {
        // A failed rate request matches no case and leaves the cap as it was.
        switch (requestId) {
            case REQUEST_USER:
                dismissLoading();
                // On failure the cached profile stays on screen and the cap is still requested.
                updateBalanceViews();
                requestMaxWithdrawAmount();
                break;
            case REQUEST_WITHDRAW:
                dismissLoading();
                // A network failure is reported like a refused withdrawal, with the error text.
                handleWithdrawResult(false, error);
                break;
        }
    }

    private void handleWithdrawResult(boolean isSucc, String desc) {
        if (isSucc) {
            showSuccessDialog();
        } else {
            // The toast shows a fixed prefix followed by the server or network description.
            ToastUtils.show(this, "提现失败:" + desc);
        }
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK closes the page; outside touches can't dismiss this dialog.
                finish();
            }
        });
        builder.setMessage(R.string.withdrawal_result_ok_desc);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showInstructionDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.withdraw_instruction)
                .setMessage(R.string.withdraw_instruction_content)
                .setPositiveButton(R.string.str_ok, null)
                .create()
                .show();
    }
}
