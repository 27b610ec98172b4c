/*
 * Runs RocketGiftAnimation in a bare FrameLayout and moves the main looper six seconds ahead. It
 * checks the body view's vertical position at the start and at the end, each within half a pixel,
 * and that the end listener fires exactly once.
 */
package com.jt.iwala.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.live.gift.animation.RocketGiftAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GiftAnimationTest {

    @Test
    public void rocketEndsAtTheTopOfItsPathWithoutOvershooting() {
        FrameLayout container = new FrameLayout(HeydoApplication.instance);
        // A one-element array lets the anonymous listener count end callbacks.
        final int[] ended = {0};
        RocketGiftAnimation rocket = new RocketGiftAnimation(HeydoApplication.instance, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0]++;
            }
        }, container);
        rocket.showGift(HeydoApplication.instance, "送礼的人", "宇宙飞船");
        View body = container.findViewById(R.id.big_gift_main_view);
        assertEquals(810f, body.getY(), 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, ended[0]);
        assertEquals(-812f, body.getY(), 0.5f);
    }
}
