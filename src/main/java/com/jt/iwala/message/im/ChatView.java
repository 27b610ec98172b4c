/*
 * Callbacks the chat presenter drives: prependMessages receives a history page, onNewMessage shows
 * a single message, and onDraftReceived restores saved input.
 */
package com.jt.iwala.message.im;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;

import java.util.List;

/** What the chat presenter asks of a chat screen. */
public interface ChatView {
    void appendMessage(TIMMessage message);

    void prependMessages(List<TIMMessage> messages);

    void clearMessages();

    void onNewMessage(TIMMessage message);

    void onSendFailed(int code, String desc, TIMMessage message);

    void sendText();

    void sendCancelNotice();

    void onDraftReceived(TIMMessageDraft draft);
}
