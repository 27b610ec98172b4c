// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One chat, keyed by type and peer: its messages (oldest first), draft and read marks. */
public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    final List<TIMMessage> messages = new ArrayList<>();
    private TIMMessageDraft draft;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /** Sends as the logged-in user; the message is kept in this conversation. Group messages also reach the message listeners. */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
        // Nothing leaves the process: the peer never gets the message, and a C2C send reaches no
        // listener, only this history.
        final TIMManager manager = TIMManager.getInstance();
        msg.conversation = this;
        msg.self = true;
        msg.read = true;
        msg.sender = manager.getLoginUser();
        msg.timestamp = System.currentTimeMillis() / 1000;
        final int code;
        final String desc;
        if (manager.getLoginUser() == null) {
            code = TIMManager.ERR_NOT_LOGGED_IN;
            desc = "not logged in";
        } else if (msg.getElementCount() == 0) {
            code = TIMManager.ERR_INVALID_PARAMETERS;
            desc = "message has no element";
        } else {
            code = 0;
            desc = null;
        }
        // The status is final at once, so a message is never seen as Sending here, unlike the SDK
        // while its server answers.
        msg.status = code == 0 ? TIMMessageStatus.SendSucc : TIMMessageStatus.SendFail;
        if (!messages.contains(msg)) {
            messages.add(msg);
        }
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (code == 0 && type == TIMConversationType.Group) {
                    manager.notifyListeners(msg);
                }
                if (callback == null) {
                    return;
                }
                if (code == 0) {
                    callback.onSuccess(msg);
                } else {
                    callback.onError(code, desc);
                }
            }
        });
    }

    /** Up to count messages older than lastMsg (the newest ones when lastMsg is null), newest first. */
    public void getMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> callback) {
        // Only this process's memory is read; no history comes from a server.
        int end = messages.size();
        if (lastMsg != null) {
            end = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgUniqueId() == lastMsg.getMsgUniqueId()) {
                    end = i;
                    break;
                }
            }
        }
        final List<TIMMessage> result = new ArrayList<>(messages.subList(Math.max(0, end - Math.max(0, count)), end));
        Collections.reverse(result);
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    public void setReadMessage() {
        for (TIMMessage msg : messages) {
            msg.read = true;
        }
    }

    public long getUnreadMessageNum() {
        long count = 0;
        for (TIMMessage msg : messages) {
            if (!msg.read && msg.status != TIMMessageStatus.HasDeleted) {
                count++;
            }
        }
        return count;
    }

    /** A null draft clears it. */
    public void setDraft(TIMMessageDraft draft) {
        this.draft = draft;
    }

    public TIMMessageDraft getDraft() {
        return draft;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    long lastSequence() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getMsgUniqueId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TIMConversation)) {
            return false;
        }
        TIMConversation other = (TIMConversation) o;
        return type == other.type && peer.equals(other.peer);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + peer.hashCode();
    }
}
