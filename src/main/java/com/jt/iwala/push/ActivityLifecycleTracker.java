/*
 * Tracks whether the app is in the foreground from activity resume and pause callbacks, with
 * pauses debounced by 500 ms. A single instance registered on the Application keeps two flags:
 * resume sets both and cancels any queued check, and pause queues a check that clears foreground
 * only if no resume came in between. Switching from one activity to another (pause, then resume)
 * therefore never reports background. isForeground reads the flag.
 */
package com.jt.iwala.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifecycleTracker INSTANCE = new ActivityLifecycleTracker();

    static public void register(Application app) {
        app.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static ActivityLifecycleTracker getInstance() {
        return INSTANCE;
    }

    private static String TAG = ActivityLifecycleTracker.class.getSimpleName();
    private final int BACKGROUND_DELAY_MS = 500;
    private boolean foreground = false;
    private boolean paused = true;
    /**
     * new Handler() binds to the looper of the thread that first loads this class, because
     * INSTANCE is built in the static initializer.
     */
    private Handler handler = new Handler();
    private Runnable pendingCheck;

    private ActivityLifecycleTracker() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        foreground = true;
        // Cancelling here stops a check queued by the previous activity's pause from clearing
        // foreground after this resume.
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }

        // Example: A pauses at t=0, B resumes at t=100 ms, the check is removed and foreground
        // stays true. With no resume by t=500 ms, run sees foreground && paused and sets
        // foreground to false.
        handler.postDelayed(pendingCheck = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    Log.i(TAG, "went background");
                } else {
                    Log.i(TAG, "still foreground");
                }
            }
        }, BACKGROUND_DELAY_MS);
    }


    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
