/*
 * Handles the result of a text send: shows the sent message and scrolls to it, or shows a toast on
 * failure.
 */
package com.jt.iwala.im.ui;

import android.widget.Toast;

import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

/** A sent text appears once the send succeeded; a failure is told with a toast. */
class SendMessageCallback implements TIMValueCallBack<TIMMessage> {
    private final IMActivity activity;

    SendMessageCallback(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(TIMMessage message) {
        // The message is added only after the send is confirmed, so a failed send never appears in
        // the list.
        activity.appendMessage(message);
        activity.chatListView.setSelection(activity.chatAdapter.getCount() - 1);
    }

    @Override
    public void onError(int code, String desc) {
        Toast.makeText(activity, "发送消息失败", Toast.LENGTH_SHORT).show();
    }
}
