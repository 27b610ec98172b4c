/*
 * Base for wrappers around one TIMMessage. Subclasses supply content and processing, and this
 * class answers sender, self and send-failure questions, deletes the message, holds a free tag,
 * and flags a time gap against the previous message. No constructor assigns message, so it must be
 * set before any method that dereferences it is called.
 */
package com.jt.iwala.push;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;

public abstract class ImMessageWrapper {
    TIMMessage message;
    protected final String type = "Message";
    private boolean expired;
    private String tag;

    public ImMessageWrapper() {

    }

    public abstract String getContent();

    public abstract void process();

    public TIMMessage getMessage() {
        return this.message;
    }

    public boolean isSelf() {
        return this.message.isSelf();
    }

    /**
     * delete message
     */
    public void deleteMessage() {
        if (this.message != null) {
            this.message.remove();
        }
    }

    public boolean isExpired() {
        return this.expired;
    }

    public void checkExpired(TIMMessage lastMessage){
        if (lastMessage == null) {
            expired = true;
        } else {
            // check time newer than current last message more than 5 min
            expired = !(message.timestamp() - lastMessage.timestamp() <= 5 * 60);
        }
    }

    public boolean isSendFailed() {
        return this.message.status() == TIMMessageStatus.SendFail;
    }

    public String getSender() {
        // A null sender is returned as "".
        return this.message.getSender() == null ? "" : this.message.getSender();
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
