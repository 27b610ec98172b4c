// Stand-in for the lesports "foot loading" pull-to-refresh list widget library, which no registry serves.
package com.lesports.glivesports.widget.footloadinglistview;

import android.view.View;

/** A list that refreshes when pulled down at its top and loads more at its footer. */
public interface PullToRefreshBase<T extends View> {
    enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T getRefreshableView();

    void setMode(Mode mode);

    void onRefreshComplete();
}
