/*
 * Runs after the gift message has been sent. It shows the message in the chat, reports the gift to
 * the server, lowers the balance shown by the gift's price and resets the gift panel.
 */
package com.jt.iwala.im.ui;

import android.widget.Toast;

import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.live.entity.MsgEntity;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

/**
 * Once the gift message is sent: it shows in the chat, the server is told (it takes the diamonds
 * and credits the peer), the balance shown drops by the price and the panel closes.
 */
class SendGiftCallback implements TIMValueCallBack<TIMMessage> {
    private final IMActivity activity;
    private final int price;
    private final MsgEntity gift;

    SendGiftCallback(IMActivity activity, int price, MsgEntity gift) {
        this.activity = activity;
        this.price = price;
        this.gift = gift;
    }

    @Override
    public void onSuccess(TIMMessage message) {
        // Called only on a successful send, so the server report and the local deduction never
        // happen for a failed send.
        activity.appendMessage(message);
        activity.requestSendGift(gift);
        UserEntity me = activity.currentUserInfo.getUser();
        // The balance is lowered locally: 120 diamonds minus a 30-diamond gift shows 90. No
        // balance is read back from the server here.
        me.setDiamond(me.getDiamond() - price);
        activity.diamondCountView.setText(String.valueOf(me.getDiamond()));
        activity.resetGiftPanel();
        activity.chatListView.setSelection(activity.chatAdapter.getCount() - 1);
    }

    @Override
    public void onError(int code, String desc) {
        // On failure only a toast appears; the panel stays open and the balance is unchanged.
        Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
    }
}
