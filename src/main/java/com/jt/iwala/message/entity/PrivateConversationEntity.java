/*
 * Wraps a TIMConversation for the list: peer, type and unread count are read live from it, while
 * the last message must be supplied with setLastMessage; until then the summary is empty and the
 * time is 0, which sorts the entry last.
 */
package com.jt.iwala.message.entity;

import com.jt.iwala.message.ChatItem;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;

/**
 * A one-to-one conversation: its peer, unread count and last message.
 */
public class PrivateConversationEntity extends ConversationEntity {
    private final TIMConversation conversation;
    private ChatItem lastMessage;

    public PrivateConversationEntity(TIMConversation conversation) {
        this.conversation = conversation;
    }

    public TIMConversationType getType() {
        return conversation.getType();
    }

    @Override
    public String getPeer() {
        return conversation.getPeer();
    }

    @Override
    public long getUnreadNum() {
        return conversation.getUnreadMessageNum();
    }

    public void readAllMessage() {
        conversation.setReadMessage();
    }

    public void setLastMessage(ChatItem lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getSummary() {
        return lastMessage == null ? "" : lastMessage.getSummary();
    }

    @Override
    public long getLastTime() {
        return lastMessage == null ? 0 : lastMessage.getMessage().timestamp();
    }

    @Override
    public boolean equals(Object o) {
        // Two entities are equal when they wrap equal conversations, whatever their last messages;
        // hashCode follows the same rule.
        return o instanceof PrivateConversationEntity && conversation.equals(((PrivateConversationEntity) o).conversation);
    }

    @Override
    public int hashCode() {
        return conversation.hashCode();
    }
}
