/*
 * Builds its own content: a vertical LinearLayout whose first child is a FrameLayout holding the
 * zoom view beneath a header, followed by one content view. A pull that starts while the scroll
 * offset is zero stretches the FrameLayout's height by half the finger travel and consumes the
 * move so nothing scrolls. On release or cancel a 200 ms animation returns the height to its
 * resting value. That resting height is captured once, on the first stretch, and reused for every
 * later pull.
 */
package com.jt.iwala.personal.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView whose top is a zoom view with a header over it, followed by the content view. Pulled down while at the
 * top, the zoom view grows with the pull (by half of it); let go, it springs back to its height.
 */
public class PullToZoomScrollViewEx extends ScrollView {
    /**
     * The single direct child a ScrollView allows; index 0 is always the header container.
     */
    private final LinearLayout root;
    private final FrameLayout headerContainer;
    private View zoomView;
    /**
     * Resting height of the header container, 0 until the first pull records it.
     */
    private int zoomHeight;
    /**
     * Y where the current pull began, or -1 while no pull is tracked.
     */
    private float startY = -1;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        headerContainer = new FrameLayout(context);
        root.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setZoomView(View view) {
        if (zoomView != null) {
            headerContainer.removeView(zoomView);
        }
        zoomView = view;
        // Index 0 keeps the zoom view beneath any header view, which the FrameLayout draws later
        // and so on top.
        headerContainer.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHeaderView(View view) {
        headerContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setScrollContentView(View view) {
        // Keeps index 0, the header container, and removes any earlier content view.
        while (root.getChildCount() > 1) {
            root.removeViewAt(1);
        }
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts a pull only if the view is scrolled to the top.
                startY = getScrollY() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger that went down lower can still start a pull once scrolling reaches the
                // top.
                if (startY < 0 && getScrollY() == 0) {
                    startY = ev.getY();
                }
                // Half the finger travel; e.g. a start at 100 and a finger now at 300 give a pull
                // of 100, turning a 400 px header into 500 px.
                float pull = startY < 0 ? 0 : (ev.getY() - startY) / 2;
                if (pull > 0 && zoomView != null) {
                    if (zoomHeight == 0) {
                        zoomHeight = headerContainer.getHeight();
                    }
                    setZoomHeight(zoomHeight + (int) pull);
                    // Consuming the move keeps the ScrollView from scrolling while the header
                    // stretches.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                // Springs back only when the header is taller than its resting height; a resting
                // height of 0 means no pull ever happened.
                if (zoomHeight > 0 && headerContainer.getHeight() > zoomHeight) {
                    ValueAnimator back = ValueAnimator.ofInt(headerContainer.getHeight(), zoomHeight);
                    back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setZoomHeight((Integer) animation.getAnimatedValue());
                        }
                    });
                    back.setDuration(200);
                    back.start();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setZoomHeight(int height) {
        ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
        params.height = height;
        headerContainer.setLayoutParams(params);
    }
}
