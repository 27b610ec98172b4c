/*
 * An AnimatorListener for UserHomeActivity4 whose start, end, cancel and repeat steps all do
 * nothing, so attaching it changes no behaviour of the animation.
 */
package com.jt.iwala.personal.user;

import android.animation.Animator;

/**
 * Listens to UserHomeActivity4's roll animation; the page needs nothing done at its steps.
 */
class RollAnimatorListener implements Animator.AnimatorListener {
    private final UserHomeActivity4 activity;

    RollAnimatorListener(UserHomeActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
