/*
 * Wraps ViewPager's intercept and touch handling so that the IllegalArgumentException it can throw
 * is caught and the event is reported as not handled. Both constructors pass straight through, so
 * the view can be created from code or inflated from XML.
 */
package com.jt.iwala.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for pages that take multi-touch gestures: a touch event whose pointer the pager has lost
 * (IllegalArgumentException "pointerIndex out of range" when a finger lifts mid-gesture) is dropped instead
 * of crashing.
 */
public class MultiTouchViewPager extends ViewPager {

    public MultiTouchViewPager(Context context) {
        super(context);
    }

    public MultiTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false on the exception means the pager does not take over this event, and
            // the gesture carries on in the page.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The event is dropped as unhandled, and later events are processed as usual.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
