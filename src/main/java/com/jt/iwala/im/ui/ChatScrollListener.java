/*
 * Loads older chat history by raising the number of messages requested and reloading.
 */
package com.jt.iwala.im.ui;

import android.widget.AbsListView;

/** Stopping at the top loads a page more of history, while there is more. */
class ChatScrollListener implements AbsListView.OnScrollListener {
    private static final int PAGE_SIZE = 20;
    private final IMActivity activity;

    ChatScrollListener(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling stops with row 0 visible, no load is running, and the last
        // load came back full.
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0
                && activity.historyLoaded && activity.keepScrolling) {
            // Clearing historyLoaded blocks a second request until HistoryLoadCallback sets it
            // again. Turning off scroll-to-bottom keeps the view at the top. For example, a count
            // of 20 becomes 40.
            activity.historyLoaded = false;
            activity.scrollToBottomEnabled = false;
            activity.messageCount += PAGE_SIZE;
            activity.loadHistory();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
