/*
 * When the buyers list reaches its end, asks UnlockActivity for the next page by calling loadUsers
 * with true.
 */
package com.jt.iwala.picture.ui;

import com.f1llib.view.refresh.OnNextPageListener;

/**
 * The buyers list was scrolled to its end: loads the next page.
 */
class UnlockNextPageListener implements OnNextPageListener {
    private final UnlockActivity activity;

    UnlockNextPageListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNextPage() {
        activity.loadUsers(true);
    }
}
