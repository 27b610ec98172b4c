/*
 * Tests buying diamonds: the top-up screen lists three packages from the server, and a package
 * opens a pay screen that places an order and sends a WeChat PayReq through the test WXAPIFactory.
 * The server order holds the link between the request's prepayId and the user, and it credits the
 * balance only when paid. WXAPIFactory's request list persists across tests, so each test counts
 * from a snapshot taken before it clicks pay.
 */
package com.jt.iwala.personal.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.model_new.TopUpPackageEntity;
import com.jt.iwala.personal.pay.PayActivity;
import com.jt.iwala.server.MeHandlers;
import com.jt.iwala.server.Store;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    @Test
    public void packageOrderGoesToWeChatUnpaidUntilPaidThenTheBalanceIsCredited() {
        Store.User user = LoggedIn.user(100, 0);
        TopUpExchangeActivity topUp = Robolectric.buildActivity(TopUpExchangeActivity.class).setup().get();
        TextView balance = (TextView) topUp.findViewById(R.id.personal_balance_value);
        ListView packages = (ListView) topUp.findViewById(R.id.pay_list);
        // The packages and the balance load asynchronously and separately, so the test waits for
        // both.
        TestSupport.await(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == 3 && "100".equals(balance.getText().toString()));

        // The row is built straight from the adapter; clicking its price starts the pay screen.
        TextView price = (TextView) packages.getAdapter().getView(1, null, packages).findViewById(R.id.pay_value);
        assertEquals("30元", price.getText().toString());
        price.performClick();
        Intent order = shadowOf(topUp).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), order.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, order).setup().get();
        assertEquals("30元 确定支付", ((TextView) pay.findViewById(R.id.pay_btn)).getText().toString());
        // Snapshot of the request count, because the list keeps requests from earlier tests.
        int sent = WXAPIFactory.sentRequests().size();
        pay.findViewById(R.id.pay_btn).performClick();
        TestSupport.await(() -> WXAPIFactory.sentRequests().size() == sent + 1);
        PayReq request = (PayReq) WXAPIFactory.sentRequests().get(sent);
        // The prepayId ties the WeChat request to the order the server placed.
        MeHandlers.Order placed = TestSupport.server().area(MeHandlers.class).order(request.prepayId);
        assertEquals(user.uid, placed.uid);
        assertFalse(placed.paid);
        // An unpaid order leaves the balance untouched.
        assertEquals(100, user.diamond);

        WXAPIFactory.pay(request);
        // Paying the same request twice credits it once: 100 + 330 = 430.
        WXAPIFactory.pay(request);
        assertTrue(placed.paid);
        assertEquals(430, user.diamond);
        // Even a cancelled result from the pay screen makes the top-up screen reload the balance.
        shadowOf(topUp).receiveResult(order, Activity.RESULT_CANCELED, null);
        TestSupport.await(() -> "430".equals(balance.getText().toString()));
    }

    @Test
    public void otherPayScreenOrdersThePackageItIsGiven() {
        LoggedIn.user(0, 0);
        TopUpExchangeActivity topUp = Robolectric.buildActivity(TopUpExchangeActivity.class).setup().get();
        ListView packages = (ListView) topUp.findViewById(R.id.pay_list);
        TestSupport.await(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == 3);
        packages.getAdapter().getView(0, null, packages).findViewById(R.id.pay_value).performClick();
        // The same intent, extras included, is retargeted to the second pay screen class.
        Intent order = shadowOf(topUp).getNextStartedActivity().setClass(topUp, com.jt.iwala.pay.ui.PayActivity.class);
        Activity pay = Robolectric.buildActivity(com.jt.iwala.pay.ui.PayActivity.class, order).setup().get();
        int sent = WXAPIFactory.sentRequests().size();
        pay.findViewById(R.id.pay_btn).performClick();
        TestSupport.await(() -> WXAPIFactory.sentRequests().size() == sent + 1);
        PayReq request = (PayReq) WXAPIFactory.sentRequests().get(sent);
        // Package 0 carries 60 diamonds, and the order records the package it was given.
        assertEquals("60", TestSupport.server().area(MeHandlers.class).order(request.prepayId).topUp.diamon);
    }

    @Test
    public void aPackageTheServerDoesNotSellIsRefused() {
        LoggedIn.user(0, 0);
        // This package is not on the server's list; the server refuses the order with a toast, so
        // no WeChat request is sent.
        TopUpPackageEntity forged = new TopUpPackageEntity();
        forged.diamon = "9999";
        forged.money = 1;
        forged.desc = "9999音币";
        Intent order = new Intent(HeydoApplication.instance, PayActivity.class).putExtra("good_entity", forged);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, order).setup().get();
        int sent = WXAPIFactory.sentRequests().size();
        pay.findViewById(R.id.pay_btn).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有这个充值套餐", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, WXAPIFactory.sentRequests().size());
    }
}
