/*
 * Moves the image centre in a straight line from where it is at the first frame to a set target.
 * The caller sets the target, duration and listener, then calls update once per frame with the
 * current time until it returns false. Each frame passes the in-between point to the listener.
 */
package com.jt.iwala.find.picture.gesture_imageview;

/**
 * A move of a GestureImageView's centre from where it is to (targetX, targetY), linear over the duration.
 * Each frame tells the listener the new position; reset() lets the next start begin from the image's
 * position then.
 */
public class MoveAnimation {
    private float startX, startY;
    private float targetX, targetY;
    private long duration = 100;
    /**
     * A value of -1 means the move has not started, so the next update records the start time and
     * start point.
     */
    private long startTime = -1;
    private ScrollListener listener;

    public void setDuration(int duration) {
        // Clamped to at least 1 ms so the division in update never divides by zero; 0 or a
        // negative value becomes 1.
        this.duration = Math.max(1, duration);
    }

    public void setAnimationDuration(int duration) {
        setDuration(duration);
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    public void setMoveAnimationListener(ScrollListener listener) {
        setScrollListener(listener);
    }

    public void setTargetX(float targetX) {
        this.targetX = targetX;
    }

    public void setTargetY(float targetY) {
        this.targetY = targetY;
    }

    public void reset() {
        startTime = -1;
    }

    /** One frame at time now (ms); false once the target is reached. */
    boolean update(GestureImageView view, long now) {
        if (startTime < 0) {
            startTime = now;
            startX = view.getImageX();
            startY = view.getImageY();
        }
        // Elapsed time over duration, capped at 1. With a duration of 100, a frame 50 ms after the
        // first gives 0.5, which is the midpoint. Any frame at 100 ms or later gives exactly the
        // target.
        float progress = Math.min(1f, (now - startTime) / (float) duration);
        if (listener != null) {
            listener.onScroll(startX + (targetX - startX) * progress, startY + (targetY - startY) * progress);
        }
        return progress < 1f;
    }
}
