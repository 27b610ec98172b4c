/*
 * Feeds a conversation list from the TIMManager conversation store and from MessageSubject.
 * Construction already subscribes to MessageSubject; the subscription ends only when update finds
 * the view is a Fragment detached from its activity. loadConversations reads every conversation by
 * index and hands the whole list to the view, after which loadMessages fetches the newest message
 * of each and reports it through the same onNewMessage path that live messages use.
 */
package com.jt.iwala.message.presenter;

import android.support.v4.app.Fragment;

import com.jt.iwala.message.view.ConversationView;
import com.jt.iwala.push.MessageSubject;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The work behind the conversation list: the conversations of the logged-in user, their last
 * messages, deleting, and every message that arrives.
 */
public class ConversationPresenter implements Observer {
    private final ConversationView view;

    public ConversationPresenter(ConversationView view) {
        this.view = view;
        MessageSubject.getInstance().addObserver(this);
    }

    public void loadConversations() {
        TIMManager manager = TIMManager.getInstance();
        List<TIMConversation> conversations = new ArrayList<>();
        // Count and index are long in this API, so the counter is too; the count is read again on
        // each pass.
        for (long i = 0; i < manager.getConversationCount(); i++) {
            conversations.add(manager.getConversationByIndex(i));
        }
        view.onConversationsLoaded(conversations);
    }

    /** The last message of each conversation is handed to the view as a new one. */
    public void loadMessages(List<TIMConversation> conversations) {
        for (TIMConversation conversation : conversations) {
            // One message anchored at null is the newest of that conversation; errors and empty
            // conversations report nothing.
            conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
                @Override
                public void onSuccess(List<TIMMessage> messages) {
                    if (!messages.isEmpty()) {
                        view.onNewMessage(messages.get(0));
                    }
                }

                @Override
                public void onError(int code, String desc) {
                }
            });
        }
    }

    public boolean deleteConversation(TIMConversationType type, String peer) {
        return TIMManager.getInstance().deleteConversation(type, peer);
    }

    /** A list whose screen is gone stops listening. */
    @Override
    public void update(Observable observable, Object data) {
        // Only Fragment views are detected as gone; a view of any other kind is never unsubscribed
        // here.
        if (view instanceof Fragment && ((Fragment) view).getActivity() == null) {
            observable.deleteObserver(this);
            return;
        }
        view.onNewMessage((TIMMessage) data);
    }
}
