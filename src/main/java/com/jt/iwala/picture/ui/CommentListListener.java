/*
 * Keeps a running total of vertical scroll and maps it onto the alpha of the activity's background
 * view.
 */
package com.jt.iwala.picture.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Fades in the dark background as the comment list scrolls: alpha 0.5 * scrolled / 1000, at most 0.5.
 */
class CommentListListener extends RecyclerView.OnScrollListener {
    private final PictureDetailActivity_new activity;
    private int scrollY;

    CommentListListener(PictureDetailActivity_new activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // dy is positive when scrolling down and negative when scrolling up, so scrollY holds the
        // net offset since this listener was created.
        scrollY += dy;
        // e.g. scrollY 400 gives 0.5 * 400 / 1000 = 0.2; past 1000 the alpha keeps its last value.
        if (scrollY <= 1000) {
            activity.backgroundView.setAlpha(0.5f * scrollY / 1000);
        }
    }
}
