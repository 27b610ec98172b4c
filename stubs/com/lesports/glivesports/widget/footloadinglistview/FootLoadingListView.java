// Stand-in for the lesports "foot loading" pull-to-refresh list widget library, which no registry serves.
// A ListView with a footer: when the list stops scrolling at its end, or the footer is tapped, it asks the
// listener for the next page (modes PULL_FROM_END, BOTH); dragging down from the top by 60dp or more asks for
// a refresh (PULL_FROM_START, BOTH). One request runs at a time, until onRefreshComplete or onLoadFailed.
package com.lesports.glivesports.widget.footloadinglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class FootLoadingListView extends ListView implements PullToRefreshBase<ListView> {
    private static final String TEXT_MORE = "点击加载更多";
    private static final String TEXT_LOADING = "正在加载…";
    private static final String TEXT_FAILED = "加载失败，点击重试";

    private OnRefreshListener2<ListView> listener;
    private Mode mode = Mode.BOTH;
    private boolean refreshing;
    private float downY = -1;
    private final TextView footer;
    private OnScrollListener userScrollListener;

    public FootLoadingListView(Context context) {
        this(context, null);
    }

    public FootLoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setGravity(Gravity.CENTER);
        footer.setText(TEXT_MORE);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
                    loadMore();
                }
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
        updateFooter();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    public void setOnRefreshListener(OnRefreshListener2<ListView> listener) {
        this.listener = listener;
    }

    @Override
    public ListView getRefreshableView() {
        return this;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        updateFooter();
    }

    @Override
    public void onRefreshComplete() {
        refreshing = false;
        footer.setText(TEXT_MORE);
        updateFooter();
    }

    /** Ends the running request; the footer offers to try again. */
    public void onLoadFailed() {
        refreshing = false;
        footer.setText(TEXT_FAILED);
        updateFooter();
    }

    private void updateFooter() {
        if (mode.allowsEnd() && getFooterViewsCount() == 0) {
            addFooterView(footer, null, false);
        } else if (!mode.allowsEnd() && getFooterViewsCount() > 0) {
            removeFooterView(footer);
        }
    }

    private void loadMore() {
        if (listener == null || refreshing || !mode.allowsEnd() || getAdapter() == null
                || getCount() <= getHeaderViewsCount() + getFooterViewsCount()) {
            return;
        }
        refreshing = true;
        footer.setText(TEXT_LOADING);
        listener.onPullUpToRefresh(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean atTop = getFirstVisiblePosition() == 0
                        && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
                downY = atTop ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                float pull = downY < 0 ? 0 : ev.getY() - downY;
                downY = -1;
                if (pull >= 60 * getResources().getDisplayMetrics().density && listener != null && !refreshing
                        && mode.allowsStart()) {
                    refreshing = true;
                    listener.onPullDownToRefresh(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
