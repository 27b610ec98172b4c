/*
 * Callback contract for message events: loads starting and finishing, errors with the related
 * message, new and sent messages, draft changes, loaded conversations and refresh completion.
 */
package com.jt.iwala.message.ui;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;

import java.util.List;

public interface MessageCallback {
    void onLoadStart();
    void onError(int code, String errorMessage, TIMMessage msg);
    void onNewMessage(TIMMessage msg);
    void onDraftChanged(TIMMessageDraft draft);
    void onConversationsLoaded(List<TIMMessage> msgs);
    void onLoadFinish();
    void onMessageSent(TIMMessage msg);
    void onRefreshComplete();
}
