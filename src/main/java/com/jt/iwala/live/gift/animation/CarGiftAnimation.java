/*
 * Drives a car view diagonally across the container for 4 seconds, with one 0-to-1 float doing all
 * the work. A piecewise interpolator shapes that float, and a single update listener uses it both
 * to move the car along a straight line and to spin both tyres. showGift sets the sender text,
 * builds the animator on first use, swaps the car view into the container and starts it. The
 * caller's listener receives the animator's lifecycle events.
 */
package com.jt.iwala.live.gift.animation;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.jt.iwala.R;

public class CarGiftAnimation extends BaseGiftAnimation {

    private ValueAnimator animator;
    private ViewGroup container;

    private View carView;
    private ImageView leftTyre;
    private ImageView rightTyre;

    public CarGiftAnimation(Context context, Animator.AnimatorListener listener, ViewGroup container) {
        this.listener = listener;
        this.container = container;

        initViews(context);
    }

    @Override
    public void showGift(Context context, String nick, String giftName) {
        // Names longer than five characters keep their first four plus an ellipsis, so "abcdefg"
        // becomes "abcd...". A name of exactly five characters stays whole.
        if (nick.length() > 5) nick = nick.substring(0, 4) + "...";

        senderText.setText(nick + " 送了一个 " + giftName);
        // The animator needs a Context for the screen width, so it is built on the first call and
        // reused afterwards.
        if (animator == null) initAnimator(context);

        // Clearing first leaves only the car view in the container, whatever gift view was there
        // before.
        container.removeAllViews();
        container.addView(carView);

        animator.start();

    }

    @Override
    protected void initViews(Context context) {
        carView = View.inflate(context, R.layout.car_anim_layout, null);
        senderText = (TextView) carView.findViewById(R.id.car_gift_sender);
        leftTyre = (ImageView) carView.findViewById(R.id.car_tyre1);
        rightTyre = (ImageView) carView.findViewById(R.id.car_tyre2);
    }

    @Override
    protected void initAnimator(Context context) {
        int screenWidth = VersionUtil.getScreenWidth(context);

        animator = ValueAnimator.ofObject(new FloatEvaluator(), 0f, 1f);
        animator.setInterpolator(new CarInterpolator());
        animator.setDuration(4000);
        //(-116, 91) ~ (screenWidth, 287)
        animator.addUpdateListener(new PathUpdateListener(new PointF(dpToPx(-116), dpToPx(91)), new PointF(screenWidth, dpToPx(287))));
        animator.addListener(listener);
    }

    class PathUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        PointF startPoint;
        PointF endPoint;

        PathUpdateListener(PointF start, PointF end) {
            this.startPoint = start;
            this.endPoint = end;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            float value = (Float) animation.getAnimatedValue();

            Logger.e("jdoe", "animator value is " + value);

            // Linear mix of start and end: at value 0.5 the car sits halfway between (-116dp,
            // 91dp) and (screenWidth, 287dp). The tyres share one angle that reaches 1000 degrees
            // at value 1.
            float xInc = value * (endPoint.x - startPoint.x);
            float yInc = value * (endPoint.y - startPoint.y);
            carView.setX(startPoint.x + xInc);
            carView.setY(startPoint.y + yInc);

            float rotateDegree = value * 1000;

            leftTyre.setRotation(rotateDegree);
            rightTyre.setRotation(rotateDegree);
        }
    }

    class FloatEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return interpolate(t, (Float) startValue, (Float) endValue);
        }

        public Float interpolate(float t, Float start, Float end) {
            return start + t * (end - start);
        }
    }

    /**
     * Three linear pieces meet at 0.22 and 0.63. The first 7.5% of time covers 22% of the path,
     * the middle 75% only 41%, and the last 17.5% the remaining 37%, so the car darts in, cruises,
     * then speeds out. For example, input 0.45 gives 0.22 + 0.5 × 0.41 = 0.425.
     */
    private class CarInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            float r = 0;
            if (input < 0.075f) {
                r = (input / 0.075f) * 0.22f;
            } else if (input < 0.825f) {
                r = 0.22f + ((input - 0.075f) / 0.75f) * 0.41f;
            } else {
                r = 0.63f + ((input - 0.825f) / 0.175f) * 0.37f;
            }
            return r;
        }
    }
}
