/*
 * Callbacks the conversation presenter drives: the full list once loaded, and each message, live
 * or the newest of a loaded conversation, through onNewMessage.
 */
package com.jt.iwala.message.view;

import com.tencent.TIMConversation;
import com.tencent.TIMMessage;

import java.util.List;

/** What the conversation presenter asks of the conversation list. */
public interface ConversationView {
    void onConversationsLoaded(List<TIMConversation> conversations);

    void onNewMessage(TIMMessage message);

    void onAlert(String message);

    void onDataRefreshed();
}
