/*
 * A single shared instance; save keeps nothing itself and only passes each message to
 * MessageSubject.onNewMessage.
 */
package com.jt.iwala.message;

import com.jt.iwala.push.MessageSubject;
import com.tencent.TIMMessage;

/**
 * Takes the messages sent outside a chat screen (the call records of the voice service) and
 * hands them to the open chat and the conversation list, as a message that arrived.
 */
public class MessageStore {
    private static final MessageStore INSTANCE = new MessageStore();

    public static MessageStore getInstance() {
        return INSTANCE;
    }

    public void save(TIMMessage message) {
        // Nothing is kept here, so calling save twice reports the message twice.
        MessageSubject.getInstance().onNewMessage(message);
    }
}
