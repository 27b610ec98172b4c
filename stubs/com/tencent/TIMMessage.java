// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TIMMessage {
    private static final AtomicLong SEQUENCE = new AtomicLong(1);

    private final List<TIMElem> elems = new ArrayList<>();
    /**
     * Taken from a process-wide counter starting at 1, not from a server, so ids follow the order
     * in which messages were constructed.
     */
    private final long uniqueId = SEQUENCE.getAndIncrement();
    TIMConversation conversation;
    String sender;
    boolean self;
    boolean read;
    long timestamp;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    private TIMGroupReceiveMessageOpt recvFlag = TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    private TIMMessageOfflinePushSettings offlinePushSettings;

    /** 0 when the element is added, 1 when it is refused. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isRead() {
        return read;
    }

    /** Seconds. */
    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public String getMsgId() {
        return String.valueOf(uniqueId);
    }

    /** Marks the message deleted; it stays in the history with status HasDeleted. */
    public boolean remove() {
        status = TIMMessageStatus.HasDeleted;
        return true;
    }

    public TIMGroupReceiveMessageOpt getRecvFlag() {
        // Always ReceiveAndNotify here, unlike the SDK, where it follows the group's receive
        // option.
        return recvFlag;
    }

    public void setOfflinePushSettings(TIMMessageOfflinePushSettings settings) {
        offlinePushSettings = settings;
    }

    /** The sender's push settings; when none were set, the push text is the message's text, as the push service shows it. */
    public TIMMessageOfflinePushSettings getOfflinePushSettings() {
        if (offlinePushSettings != null) {
            return offlinePushSettings;
        }
        StringBuilder text = new StringBuilder();
        for (TIMElem elem : elems) {
            if (elem instanceof TIMTextElem && ((TIMTextElem) elem).getText() != null) {
                text.append(((TIMTextElem) elem).getText());
            }
        }
        TIMMessageOfflinePushSettings settings = new TIMMessageOfflinePushSettings();
        settings.setDescr(text.length() > 0 ? text.toString() : null);
        return settings;
    }
}
