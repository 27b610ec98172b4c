/*
 * Callback that MoveAnimation calls with each in-between position.
 */
package com.jt.iwala.find.picture.gesture_imageview;

/**
 * Told each frame of a MoveAnimation move where the image centre is now.
 */
public interface ScrollListener {
    void onScroll(float x, float y);
}
