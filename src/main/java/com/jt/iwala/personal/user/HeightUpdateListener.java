/*
 * On each animation frame, copies the animated integer into the height of UserHomeActivity4's
 * userHead and sets the params again so the view is laid out anew. The animator must produce
 * Integer values and userHead must sit in a RelativeLayout, or the casts throw.
 */
package com.jt.iwala.personal.user;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/**
 * Sets the avatar of UserHomeActivity4 to the animated height on every frame (its parent is a RelativeLayout).
 */
class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final UserHomeActivity4 activity;

    HeightUpdateListener(UserHomeActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.userHead.getLayoutParams();
        params.height = (int) animation.getAnimatedValue();
        activity.userHead.setLayoutParams(params);
    }
}
