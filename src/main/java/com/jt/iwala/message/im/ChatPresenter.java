/*
 * Drives one chat screen against a single TIMConversation fetched for the peer's uid and the given
 * type. start registers with MessageSubject, hands any saved draft to the view and loads the
 * newest page; stop unregisters, so the two must be paired or the presenter stays subscribed.
 * Outgoing messages are shown at once and published through MessageSubject, while update filters
 * broadcast messages down to incoming ones of this conversation. History pages load through
 * loadMessages, which a flag limits to one fetch in flight.
 */
package com.jt.iwala.message.im;

import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.push.MessageSubject;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMValueCallBack;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The work behind a chat screen: history in pages, sending, the draft, read marks, and the
 * messages of this chat that arrive while it is open.
 */
public class ChatPresenter implements Observer {
    /**
     * Messages per history fetch.
     */
    private static final int PAGE_SIZE = 20;

    private final ChatView view;
    private final TIMConversation conversation;
    /**
     * True while a getMessage call is pending; cleared on both success and error so later pages
     * can load.
     */
    private boolean loading;

    public ChatPresenter(ChatView view, UserEntity peer, TIMConversationType type) {
        this.view = view;
        this.conversation = TIMManager.getInstance().getConversation(type, peer.get_uid());
    }

    public void start() {
        MessageSubject.getInstance().addObserver(this);
        if (conversation.hasDraft()) {
            view.onDraftReceived(conversation.getDraft());
        }
        loadMessages(null);
    }

    public void stop() {
        MessageSubject.getInstance().deleteObserver(this);
    }

    /** The page of messages older than the given one (the latest page for null), newest first. */
    public void loadMessages(TIMMessage anchor) {
        // A request made before the previous page arrived is dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        conversation.getMessage(PAGE_SIZE, anchor, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> messages) {
                loading = false;
                view.prependMessages(messages);
                // Every loaded page also marks the whole conversation read.
                conversation.setReadMessage();
            }

            @Override
            public void onError(int code, String desc) {
                loading = false;
            }
        });
    }

    /** Shows the message at once; the answer of the send redraws it (sent or failed). */
    public void sendMessage(final TIMMessage message) {
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage sent) {
                view.appendMessage(null);
            }

            @Override
            public void onError(int code, String desc) {
                view.onSendFailed(code, desc, message);
                view.appendMessage(null);
            }
        });
        // The view gets the message before the network answers; MessageSubject then tells other
        // observers such as the conversation list, and this presenter's own update skips it when
        // isSelf is true.
        view.onNewMessage(message);
        MessageSubject.getInstance().onNewMessage(message);
    }

    /** Sends a notice that the chat does not show. */
    public void sendCustomMessage(TIMMessage message) {
        // No callback, so success or failure never reaches the view; the message is only published
        // to observers.
        conversation.sendMessage(message, null);
        MessageSubject.getInstance().onNewMessage(message);
    }

    public void saveDraft(TIMMessage message) {
        // A null message clears the stored draft.
        if (message == null) {
            conversation.setDraft(null);
            return;
        }
        TIMMessageDraft draft = new TIMMessageDraft();
        // Copies each element into a fresh draft, which replaces any earlier draft of the
        // conversation.
        for (int i = 0; i < message.getElementCount(); i++) {
            draft.addElem(message.getElement(i));
        }
        conversation.setDraft(draft);
    }

    public void readMessages() {
        conversation.setReadMessage();
    }

    /** A message of this chat from the peer is shown and counts as read. */
    @Override
    public void update(Observable observable, Object data) {
        TIMMessage message = (TIMMessage) data;
        // Drops null data, the user's own messages and those of other conversations, compared with
        // equals on the conversation.
        if (message != null && !message.isSelf() && conversation.equals(message.getConversation())) {
            view.onNewMessage(message);
            conversation.setReadMessage();
        }
    }
}
