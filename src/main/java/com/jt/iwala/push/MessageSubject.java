/*
 * A lazily built singleton that registers itself once with TIMManager as a message listener and
 * republishes every message through java.util.Observable. Incoming batches arrive through
 * onNewMessages, while onNewMessage is public so a sent message can be pushed through the same
 * path.
 */
package com.jt.iwala.push;

import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.List;
import java.util.Observable;

/**
 * Every IM message that arrives (or is sent outside a chat screen) is handed to the observers:
 * the chat notifier, the conversation list and the open chat.
 */
public class MessageSubject extends Observable implements TIMMessageListener {
    private static MessageSubject instance;

    private MessageSubject() {
        // Registration happens in the private constructor, and getInstance builds only one
        // instance, so the listener is added once.
        TIMManager.getInstance().addMessageListener(this);
    }

    public static synchronized MessageSubject getInstance() {
        if (instance == null) {
            instance = new MessageSubject();
        }
        return instance;
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage message : list) {
            onNewMessage(message);
        }
        // Each message in the batch is handed to the observers one at a time.
        return false;
    }

    public void onNewMessage(TIMMessage message) {
        // Observable only notifies after setChanged, so without this call observers would receive
        // nothing; they run on the calling thread.
        setChanged();
        notifyObservers(message);
    }
}
