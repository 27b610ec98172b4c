/*
 * Plays a rocket gift in one 5-second AnimatorSet: the rocket rises from below the screen to above
 * it while its smoke pulses, and after a delay two flame images descend together. Each of the two
 * animators has its own interpolator and an update listener that positions views and sets alpha.
 * Movement follows the interpolated fraction, but fades follow raw elapsed milliseconds. The
 * caller's listener is attached to the rocket animator, not to the set, and showGift builds the
 * animators on first use.
 */
package com.jt.iwala.live.gift.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jt.iwala.R;

public class RocketGiftAnimation extends BaseGiftAnimation {

    private ViewGroup container;

    private ImageView rocketFirst;
    private ImageView rocketSecond;
    private View rocketView;
    private View mainView;
    private View smokeView;

    private ValueAnimator flameAnimator;
    private ValueAnimator rocketAnimator;
    private AnimatorSet animatorSet;

    public RocketGiftAnimation(Context context, Animator.AnimatorListener listener, ViewGroup container) {
        this.listener = listener;
        this.container = container;

        initViews(context);
    }


    @Override
    public void showGift(Context context, String nick, String giftName) {

        // Names over five characters are cut to their first four plus "...".
        if (nick.length() > 5) nick = nick.substring(0, 4) + "...";

        senderText.setText(nick + " 送了一个 " + giftName);
        if (animatorSet == null) initAnimator(context);

        // Clearing the container first leaves only the rocket view showing.
        container.removeAllViews();
        container.addView(rocketView);

        animatorSet.start();

    }

    @Override
    protected void initViews(Context context) {

        rocketView = View.inflate(context, R.layout.rockets_anim_layout, null);
        mainView = rocketView.findViewById(R.id.big_gift_main_view);

        senderText = (TextView) rocketView.findViewById(R.id.rockets_gift_sender);
        rocketFirst = (ImageView) rocketView.findViewById(R.id.rockets_gift_extra_1);
        rocketSecond = (ImageView) rocketView.findViewById(R.id.rockets_gift_extra_2);
        smokeView = rocketView.findViewById(R.id.rockets_gift_smoke);
    }

    @Override
    protected void initAnimator(Context context) {

        int screenWidth = com.f1llib.utils.VersionUtil.getScreenWidth(context);

        // Start and end are raw pixels, not dp: x sits 250 px left of the screen centre, and y
        // runs from 810 down to -812, carrying the view upward.
        rocketAnimator = ValueAnimator.ofObject(new PointEvaluator(), new PointF(screenWidth / 2 - 250, 810f), new PointF(screenWidth / 2 - 250, -812f));
        rocketAnimator.setInterpolator(new EaseInOutInterpolator());
        rocketAnimator.addUpdateListener(new SmokeFadeUpdater(mainView, smokeView));
        rocketAnimator.addListener(listener);
        rocketAnimator.setDuration(5000);

        // Flame points are in dp, from (13dp, 253dp) down to (13dp, 805dp). The delayed
        // interpolator holds them at the start for the first 38% of the run.
        flameAnimator = ValueAnimator.ofObject(new PointEvaluator(), new PointF(dpToPx(13), dpToPx(253)), new PointF(dpToPx(13), dpToPx(805)));
        flameAnimator.setInterpolator(new DelayedInterpolator());
        flameAnimator.addUpdateListener(new PairFadeUpdater(rocketFirst, rocketSecond));
        flameAnimator.setDuration(5000);

        animatorSet = new AnimatorSet();
        // The set duration applies to both children, matching the 5000 ms already set on each.
        animatorSet.setDuration(5000);
        animatorSet.playTogether(rocketAnimator, flameAnimator);

    }

    private class PairFadeUpdater implements ValueAnimator.AnimatorUpdateListener {
        View firstView;
        View secondView;

        /**
         * Offsets place the second flame 162dp right of and 141dp above the first. They are
         * converted once, when the updater is created.
         */
        int offsetX = dpToPx(162);
        int offsetY = dpToPx(141);

        PairFadeUpdater(View firstView, View secondView) {
            this.firstView = firstView;
            this.secondView = secondView;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF point = (PointF) animation.getAnimatedValue();
            long duration = animation.getCurrentPlayTime();

            firstView.setX(point.x);
            firstView.setY(point.y);
            secondView.setX(point.x + offsetX);
            secondView.setY(point.y - offsetY);

            // Fades by elapsed milliseconds: hidden before 1000 ms, fading in linearly until 1900
            // ms (1450 ms gives 0.5), then fully opaque.
            if (duration < 1000) {
                firstView.setAlpha(0f);
                secondView.setAlpha(0f);
            } else if (duration < 1900) {
                firstView.setAlpha((duration - 1000) / 900f);
                secondView.setAlpha((duration - 1000) / 900f);
            } else {
                firstView.setAlpha(1.0f);
                secondView.setAlpha(1.0f);
            }

        }
    }

    private class SmokeFadeUpdater implements ValueAnimator.AnimatorUpdateListener {

        View mainView;
        View smokeView;

        SmokeFadeUpdater(View mainView, View smokeView) {
            this.mainView = mainView;
            this.smokeView = smokeView;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            PointF point = (PointF) animation.getAnimatedValue();

            mainView.setX(point.x);
            mainView.setY(point.y);

            // Play time in milliseconds drives the smoke pulse independently of the rocket's
            // interpolated position. For example, 1000 ms gives 1 - 250/750 ≈ 0.67.
            long duration = animation.getCurrentPlayTime();

            // 0 - 0.5: invisible
            // 0.5 - 0.75: alpha = (duration - 500) / 250
            // 0.75 - 1.5: alpha = 1 - (duration - 750) / 750
            // 1.5 - 2: alpha = (duration - 1500) / 500
            // 2 - 2.5 : alpha = 1 - (duration - 2000) / 500
            // 2.5 - 3 : alpha = (duration - 2500) / 500
            // 3 - 3.5: alpha = 1 - (duration - 3000) / 500
            // 3.5 - 4: alpha = (duration - 3500) / 500
            if (duration < 500) {
                smokeView.setAlpha(0f);
            }
            else if (duration < 750) {
                smokeView.setAlpha((duration - 500) / 250f);
            }
            else if (duration < 1500) {
                smokeView.setAlpha(1 - (duration - 750) / 750f);
            }
            else if (duration < 2000) {
                smokeView.setAlpha((duration - 1500) / 500f);
            }
            else if (duration < 2500) {
                smokeView.setAlpha(1 - (duration - 2000) / 500f);
            }
            else if (duration < 3000) {
                smokeView.setAlpha((duration - 2500f) / 500f);
            }
            else if (duration < 3500) {
                smokeView.setAlpha(1 - (duration - 3000) / 500f);
            }
            else {
                smokeView.setAlpha((duration - 3500) / 500f);
            }

        }
    }


    /**
     * Holds at 0 until 38% of the run, then rises linearly. The slope 427 × 5 / 1323 brings input
     * 1.0 to about 1.0 (0.62 × 2135 / 1323 ≈ 1.0005). The flames therefore cover their whole path
     * in the last 62% of the run, about 3.1 s of 5 s.
     */
    private class DelayedInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {

            float r = 0;
            if (input < 0.38f){
                r = 0;
            }
            else if (input < 1.0f) {
                r =  427 * (input - 0.38f) * 5 / 1323;
            }
            else {
                r = 1;
            }
            return r;
        }
    }

    /**
     * Four pieces join end to end. The rocket rises fast to 0.224 by input 0.1 (726 × 0.1 × 5 /
     * 1622 ≈ 0.224) and holds there until 0.2. It then creeps to 0.296 by 0.8 (39 × 0.6 × 5 / 1622
     * ≈ 0.072) and finishes fast at 1.0 (1142 × 0.2 × 5 / 1622 ≈ 0.704). So the rocket lifts off,
     * pauses, drifts, then shoots away.
     */
    private class EaseInOutInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            float r = 0;

            if (input < 0.1f) {
                r = 726 * input * 5 / 1622;
            }
            else if (input < 0.2f) {
                r = 0.224f;
            }
            else if (input < 0.8f) {
                r = 0.224f + 39 * (input - 0.2f) * 5 / 1622;
            }
            else {
                r = 0.296f + 1142 * (input - 0.8f) * 5 / 1622;
            }

            return r;
        }
    }
}
