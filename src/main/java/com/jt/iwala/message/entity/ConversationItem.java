/*
 * Sorting uses only the conversation's ordering, so every item that is sorted must have a non-null
 * conversation.
 */
package com.jt.iwala.message.entity;

import com.jt.iwala.data.model_new.UserEntity;

/**
 * A row of the conversation list: the conversation and the peer's profile.
 */
public class ConversationItem implements Comparable<ConversationItem> {
    public UserEntity user;
    public PrivateConversationEntity conversation;

    @Override
    public int compareTo(ConversationItem other) {
        return conversation.compareTo(other.conversation);
    }
}
