/*
 * Rebuilds the activity's chat list from a history reply and updates the paging flags that
 * ChatScrollListener reads.
 */
package com.jt.iwala.im.ui;

import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.util.Collections;
import java.util.List;

/**
 * The latest messageCount messages replace the list, oldest first. A page shorter than asked for
 * means the history is used up.
 */
class HistoryLoadCallback implements TIMValueCallBack<List<TIMMessage>> {
    private final IMActivity activity;

    HistoryLoadCallback(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<TIMMessage> messages) {
        activity.chatEntities.clear();
        // The list is reversed before appending and then sorted by time, so the final order
        // depends only on timestamps.
        Collections.reverse(messages);
        for (TIMMessage message : messages) {
            activity.appendMessage(message);
        }
        activity.sortMessages(activity.chatEntities);
        activity.chatAdapter.notifyDataSetChanged();
        if (!messages.isEmpty()) {
            activity.conversation.setReadMessage();
        }
        // For example, asking for 40 and getting 35 sets this to false, so further stops at the
        // top load nothing.
        activity.keepScrolling = messages.size() >= activity.messageCount;
        // After a paging load the view stays at row 0. Scroll-to-bottom is then turned back on for
        // the next load.
        activity.chatListView.setSelection(activity.scrollToBottomEnabled ? activity.chatAdapter.getCount() - 1 : 0);
        activity.scrollToBottomEnabled = true;
        activity.historyLoaded = true;
    }

    @Override
    public void onError(int code, String desc) {
        // Only the loaded flag is restored, so a later stop at the top retries with the count
        // already raised.
        activity.historyLoaded = true;
    }
}
