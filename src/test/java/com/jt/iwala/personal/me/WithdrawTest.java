/*
 * Checks the income and withdrawal screens against the server's ticket balance. Ten tickets make
 * one yuan, so 1234 tickets allow 123 yuan. Wrong input is refused on the device with a toast; a
 * confirmed withdrawal lowers the tickets and is recorded by MeHandlers. The record list loads in
 * pages of 20, newest first, and fetches the next page when its last full row is drawn.
 */
package com.jt.iwala.personal.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.server.MeHandlers;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

    @Test
    public void incomeShowsTheTicketsFromTheServer() {
        LoggedIn.user(0, 1234);
        PersonalIncomeActivity income = Robolectric.buildActivity(PersonalIncomeActivity.class).setup().get();
        TextView tickets = (TextView) income.findViewById(R.id.personal_income_value);
        TestSupport.await(() -> "1234".equals(tickets.getText().toString()));
        // The total is total_ticket, which is 1234 + 500 = 1734.
        assertEquals("1734", ((TextView) income.findViewById(R.id.personal_total_income_value)).getText().toString());
    }

    @Test
    public void refusedAmountsThenAValidOneLowersTheBalanceAndIsRecorded() {
        Store.User user = LoggedIn.user(0, 1234);
        PersonalWithdrawCashActivity cash = Robolectric.buildActivity(PersonalWithdrawCashActivity.class).setup().get();
        TextView max = (TextView) cash.findViewById(R.id.personal_withdraw_current_cash);
        // The withdrawable amount is the tickets in whole yuan: 1234 / 10 gives 123.
        TestSupport.await(() -> "123元".equals(max.getText().toString()));

        ((EditText) cash.findViewById(R.id.personal_withdraw_cash)).setText("200");
        // 200 is more than 123, so the click is refused at once, with no server call.
        cash.findViewById(R.id.personal_withdraw).performClick();
        assertEquals("提现金额超过可提现余额", ShadowToast.getTextOfLatestToast());
        ((EditText) cash.findViewById(R.id.personal_withdraw_cash)).setText("50");
        // 50 is within the limit, but the empty account field is refused next.
        cash.findViewById(R.id.personal_withdraw).performClick();
        assertEquals("请输入提现账号", ShadowToast.getTextOfLatestToast());

        ((EditText) cash.findViewById(R.id.personal_withdraw_pay_account)).setText("ming@example.com");
        ((EditText) cash.findViewById(R.id.personal_withdraw_name)).setText("王小明");
        cash.findViewById(R.id.personal_withdraw).performClick();
        // The confirmation dialog must be accepted before anything is sent.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result dialog's message shows the success text once the server replies.
        TestSupport.await(() -> cash.getString(R.string.withdrawal_result_ok_desc)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // 50 yuan costs 500 tickets: 1234 - 500 = 734.
        assertEquals(734, user.ticket);
        assertEquals(50, TestSupport.server().area(MeHandlers.class).withdrawals(user.uid).get(0).yuan);

        PersonalWithdrawalRecordActivity records = Robolectric.buildActivity(PersonalWithdrawalRecordActivity.class).setup().get();
        ListView list = (ListView) records.findViewById(R.id.withdraw_record_list);
        TestSupport.await(() -> list.getAdapter() != null);
        // The header shows the sum of all withdrawals, here the single 50.
        assertEquals("¥50", ((TextView) records.findViewById(R.id.withdraw_record_amount_value)).getText().toString());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.withdraw_record_money);
        assertEquals("提现 ¥50", row.getText().toString());
    }

    @Test
    public void recordsLoadTheNextPageAtTheEndOfAFullPage() {
        Store.User user = LoggedIn.user(0, 10000);
        MeHandlers me = TestSupport.server().area(MeHandlers.class);
        // Adds 25 records worth 11 to 35 yuan, so more than one page exists.
        for (int i = 1; i <= 25; i++) {
            me.addWithdrawal(user.uid, 10 + i, "ming@example.com", "王小明");
        }
        PersonalWithdrawalRecordActivity records = Robolectric.buildActivity(PersonalWithdrawalRecordActivity.class).setup().get();
        ListView list = (ListView) records.findViewById(R.id.withdraw_record_list);
        TestSupport.await(() -> list.getAdapter() != null);
        // Only the first page of 20 is loaded at first.
        assertEquals(20, list.getAdapter().getCount());
        list.getAdapter().getView(19, null, list);
        // Drawing the last row of a full page asks for the next page; drawing it twice must not
        // add any record twice.
        list.getAdapter().getView(19, null, list);
        TestSupport.await(() -> list.getAdapter().getCount() >= 25);
        TestSupport.awaitRequests();
        // After all requests finish the list holds exactly 25 rows.
        assertEquals(25, list.getAdapter().getCount());
        TextView oldest = (TextView) list.getAdapter().getView(24, null, list).findViewById(R.id.withdraw_record_money);
        // Newest first, so the last row is the first record added, worth 11 yuan.
        assertEquals("提现 ¥11", oldest.getText().toString());
    }
}
