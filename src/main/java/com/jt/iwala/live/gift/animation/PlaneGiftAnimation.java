/*
 * Plays a plane gift by running three animators together for 5 seconds in one AnimatorSet. The
 * body follows a two-leg path with a pause, the tail spins, and a star group waits and then sweeps
 * across. A frame animation turns the propeller alongside the set. initViews, called from the
 * constructor, installs the propeller drawable that initAnimator later casts to AnimationDrawable,
 * so views must exist before animators are built. The set reports to a forwarder, which stops the
 * propeller when the set ends and passes each event on to the caller's listener.
 */
package com.jt.iwala.live.gift.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.jt.iwala.R;

public class PlaneGiftAnimation extends BaseGiftAnimation {

    private ViewGroup container;

    View planeView;
    View bodyView;
    View starContainer;
    View tailView;
    ImageView propeller;

    LinearInterpolator interpolator = new LinearInterpolator();

    ValueAnimator pathAnimator;
    ValueAnimator starAnimator;
    AnimatorSet animatorSet;
    Animator tailRotator;
    AnimationDrawable planeAnimation;

    public PlaneGiftAnimation(Context context, Animator.AnimatorListener listener, ViewGroup container) {
        this.listener = listener;
        this.container = container;

        initViews(context);
    }


    @Override
    public void showGift(Context context, String nick, String giftName) {

        // Names over five characters become their first four plus "...".
        if (nick.length() > 5) nick = nick.substring(0, 4) + "...";

        senderText.setText(nick + " 送了一个 " + giftName);
        // Built lazily because the screen width needs a Context; later calls reuse the same set
        // and drawable.
        if (animatorSet == null) initAnimator(context);

        container.removeAllViews();
        container.addView(planeView);

        // The propeller frames are not part of the AnimatorSet, so they are started separately
        // here and stopped by the forwarder when the set ends.
        animatorSet.start();
        planeAnimation.start();

    }

    @Override
    protected void initViews(Context context) {

        planeView = View.inflate(context, R.layout.plane_anim_layout, null);
        senderText = (TextView) planeView.findViewById(R.id.plane_gift_sender);
        bodyView = planeView.findViewById(R.id.plane_body);
        tailView = planeView.findViewById(R.id.plane_tail);
        propeller = (ImageView) planeView.findViewById(R.id.plane_airscrew);
        starContainer = planeView.findViewById(R.id.star_container);

        propeller.setImageResource(R.drawable.plane_air_crew_animation);
    }

    @Override
    protected void initAnimator(Context context) {

        int screenWidth = VersionUtil.getScreenWidth(context);

        planeAnimation = (AnimationDrawable) propeller.getDrawable();

        ListenerForwarder forwarder = new ListenerForwarder();

        //(323, 220) -> (120,220) -> (120,-110)
        pathAnimator = ValueAnimator.ofObject(new ArcEvaluator(new PointF(dpToPx(120), dpToPx(220))), new PointF(dpToPx(323), dpToPx(220)), new PointF(dpToPx(120), dpToPx(-110)));
        pathAnimator.setInterpolator(interpolator);
        pathAnimator.addUpdateListener(new ViewPositionUpdater(bodyView));

        // Under the set's 5000 ms duration, -7200 degrees is twenty counter-clockwise turns, four
        // per second.
        tailRotator = ObjectAnimator.ofFloat(tailView, "rotation", 0f, -7200);

        //(screenWidth,-170) -> (-326,0)
        starAnimator = ValueAnimator.ofObject(new CurveEvaluator(), new PointF(screenWidth, dpToPx(-170)), new PointF(dpToPx(-326), 0));
        starAnimator.setInterpolator(interpolator);
        starAnimator.addUpdateListener(new ViewPositionUpdater(starContainer));

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(pathAnimator, tailRotator, starAnimator);
        // The set duration applies to all three children. With the linear interpolator, the
        // fractions in the evaluators therefore map directly to times: 0.4 is 2 s and 0.6 is 3 s.
        animatorSet.setDuration(5000);
        animatorSet.addListener(forwarder);
    }

    private class ViewPositionUpdater implements ValueAnimator.AnimatorUpdateListener {
        View target;

        ViewPositionUpdater(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF point = (PointF) animation.getAnimatedValue();
            target.setX(point.x);
            target.setY(point.y);
        }
    }

    private class ArcEvaluator implements TypeEvaluator {

        PointF control;

        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return interpolate(t, (PointF) startValue, (PointF) endValue);
        }

        ArcEvaluator(PointF control) {
            this.control = control;
        }

        public PointF interpolate(float t, PointF start, PointF end) {

            PointF point = new PointF();
            // Time is split 40/20/40. The body flies left from (323dp, 220dp) to the control point
            // (120dp, 220dp) over 2 s, holds there for 1 s, then climbs to (120dp, -110dp) over
            // the last 2 s. For example, t = 0.8 gives y = 220dp + 0.5 × (-330dp) = 55dp.
            if (t < 0.4) {
                point.x = start.x + (t / 0.4f) * (control.x - start.x);
                point.y = start.y + (t / 0.4f) * (control.y - start.y);
            } else if (t < 0.6) {
                point = control;
            } else {
                point.x = control.x + ((t - 0.6f) / 0.4f) * (end.x - control.x);
                point.y = control.y + ((t - 0.6f) / 0.4f) * (end.y - control.y);
            }
            return point;
        }
    }

    private class CurveEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return interpolate(t, (PointF) startValue, (PointF) endValue);
        }

        public PointF interpolate(float t, PointF start, PointF end) {
            PointF point = new PointF();
            // The star group stays at its start (screenWidth, -170dp) for the first 60%, then
            // moves linearly to (-326dp, 0) in the last 40%, so t = 0.8 lands halfway. A fraction
            // of 1 or more returns the end point exactly.
            if (t < 0.6) {
                return start;
            } else if (t < 1) {
                point.x = start.x + ((t - 0.6f) / 0.4f) * (end.x - start.x);
                point.y = start.y + ((t - 0.6f) / 0.4f) * (end.y - start.y);
            } else {
                return end;
            }
            return point;
        }

    }

    private class ListenerForwarder implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            if (listener != null) listener.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Ending also stops the propeller frames before forwarding. Every forward, this one
            // included, is skipped when no listener was given.
            if (planeAnimation != null) planeAnimation.stop();
            if (listener != null) listener.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (listener != null) listener.onAnimationCancel(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            if (listener != null) listener.onAnimationRepeat(animation);
        }
    }
}
