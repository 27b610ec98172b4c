/*
 * On pull-to-refresh, asks UnlockActivity to reload the buyers list from page 1 by calling
 * loadUsers with false.
 */
package com.jt.iwala.picture.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-down on the buyers list: reloads page 1.
 */
class UnlockRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final UnlockActivity activity;

    UnlockRefreshListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.loadUsers(false);
    }
}
