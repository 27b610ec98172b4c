/*
 * Receives each step of the tilt pan animation and moves the gesture image to the step's position.
 */
package com.jt.iwala.picture.ui;

import com.jt.iwala.find.picture.gesture_imageview.ScrollListener;

/**
 * Each step of the tilt pan: moves the picture to the step's position and redraws it.
 */
class MoveAnimationListener implements ScrollListener {
    private final PictureDetailActivity_new activity;

    MoveAnimationListener(PictureDetailActivity_new activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(float x, float y) {
        // Position is set first so that the redraw that follows draws this step's x and y.
        activity.gestureImage.setPosition(x, y);
        activity.gestureImage.redraw();
    }
}
