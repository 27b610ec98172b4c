// Stands in for the f1llib library (com.f1llib), which can't be had: a RecyclerView inside a
// SwipeRefreshLayout, with pull-down refresh and a next-page call when scrolled to the end.
package com.f1llib.view.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RefreshRecyclerView extends SwipeRefreshLayout {

    private final RecyclerView recyclerView;
    private OnNextPageListener nextPageListener;
    private boolean loadMoreEnable;
    /** Set when the next page was asked for; refreshComplete() clears it. */
    private boolean loading;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (loadMoreEnable && !loading && !isRefreshing() && nextPageListener != null
                        && !view.canScrollVertically(1)) {
                    loading = true;
                    nextPageListener.onNextPage();
                }
            }
        });
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setOnNextPageListener(OnNextPageListener listener) {
        this.nextPageListener = listener;
    }

    public void setLoadMoreEnable(boolean enable) {
        this.loadMoreEnable = enable;
    }

    public void setRefreshEnable(boolean enable) {
        setEnabled(enable);
    }

    /** Ends a refresh or a next-page load. */
    public void refreshComplete() {
        setRefreshing(false);
        loading = false;
    }
}
