/*
 * Abstract base for gift animations. Subclass constructors set the shared listener, and their
 * initViews sets the sender label. initAnimator builds the animators lazily before showGift plays
 * them. The base class also supplies dp-to-pixel conversion and a linear point evaluator.
 */
package com.jt.iwala.live.gift.animation;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.PointF;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.jt.iwala.HeydoApplication;

public abstract class BaseGiftAnimation {

    protected TextView senderText;
    protected Animator.AnimatorListener listener;

    public abstract void showGift(Context context, String name, String giftName);

    protected abstract void initViews(Context context);

    protected abstract void initAnimator(Context context);

    protected int dpToPx(int dp) {
        return VersionUtil.dip2px(HeydoApplication.instance, dp);
    }

    /**
     * Linear interpolation between two PointF values, returning a new point on each call. For
     * example, t = 0.25 from (0, 0) to (100, 40) gives (25, 10).
     */
    class PointEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return interpolate(t, (PointF) startValue, (PointF) endValue);
        }

        public PointF interpolate(float t, PointF start, PointF end) {
            PointF point = new PointF();
            point.x = start.x + t * (end.x - start.x);
            point.y = start.y + t * (end.y - start.y);
            return point;
        }

    }
}
