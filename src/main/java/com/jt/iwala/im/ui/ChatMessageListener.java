/*
 * Adds incoming messages from the current peer to the chat, marks the conversation read and
 * scrolls to the newest row.
 */
package com.jt.iwala.im.ui;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.List;

/** Shows the peer's messages that arrive while the chat is the top screen; never consumes them. */
class ChatMessageListener implements TIMMessageListener {
    private final IMActivity activity;

    ChatMessageListener(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> messages) {
        // Returning false leaves the messages for other listeners. When no peer is loaded or the
        // chat is not on top, nothing is shown or marked read.
        if (activity.peerUser == null || !activity.isTopActivity()) {
            return false;
        }
        for (TIMMessage message : messages) {
            if (activity.peerUser.get_uid().equals(message.getConversation().getPeer())) {
                activity.appendMessage(message);
                activity.conversation.setReadMessage();
                activity.chatListView.setSelection(activity.chatAdapter.getCount() - 1);
            }
        }
        return false;
    }
}
