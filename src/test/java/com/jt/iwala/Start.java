package com.jt.iwala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jt.iwala.personal.setting.AboutActivity;
import com.jt.iwala.personal.setting.CaiDanActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start that exists so far (README "Start"; the launcher comes later): starts the API server replacement,
 * opens AboutActivity under Robolectric and prints what it shows, then taps the version six times and prints the
 * screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        System.out.println("API server on http://127.0.0.1:" + TestSupport.server().port());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        print(about);
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.app_version_name).performClick();
        }
        print(Robolectric.buildActivity(CaiDanActivity.class, shadowOf(about).getNextStartedActivity()).setup().get());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
