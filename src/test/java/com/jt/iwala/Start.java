/*
 * A runnable walk-through rather than a check. It fills the shared API server with three accounts
 * and a banner, optionally logs in through the real login screen, then starts the launcher,
 * follows it to FcMainActivity and taps each tab after the first, printing the visible text of
 * every screen reached. main runs the same test method through JUnitCore, so it also works outside
 * a test runner.
 */
package com.jt.iwala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.f1llib.utils.PasswordEncrypter;
import com.jt.iwala.main.FcMainActivity;
import com.jt.iwala.personal.login.HeydoLoginActivity;
import com.jt.iwala.server.HomeHandlers;
import com.jt.iwala.server.Store;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the API server replacement on 8089 with a few accounts, then the app from its launcher under
 * Robolectric, printing each screen it reaches and what taps on the main screen's tabs open. With the argument
 * "login" the run first logs in on the login screen (phone 13900000000, password 123456), so the tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Every account gets PASSWORD; PHONE is the one the login run uses.
     */
    private static final String PHONE = "13900000000", PASSWORD = "123456";

    public static void main(String[] args) {
        if (args.length > 0 && "login".equals(args[0])) {
            // Set before JUnitCore runs, because the test reads it through Boolean.getBoolean.
            System.setProperty("iwala.start.login", "true");
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with status 1 when the test failed, after the traces have been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        System.out.println("API server on http://127.0.0.1:" + TestSupport.server().port());
        account(PHONE, "小明", 1);
        account("13900000001", "小红", 2);
        account("13900000002", "阿花", 2);
        // A banner whose link points at a page of the same local server.
        TestSupport.server().area(HomeHandlers.class).addBanner("file:///banner.jpg", "新人活动", 0, "http://127.0.0.1:8089/page/protocol");
        if (Boolean.getBoolean("iwala.start.login")) {
            // Logs in through the login screen itself rather than TestSupport.login; the screen
            // finishing marks success.
            HeydoLoginActivity login = Robolectric.buildActivity(HeydoLoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.et_input_id)).setText(PHONE);
            ((EditText) login.findViewById(R.id.et_input_password)).setText(PASSWORD);
            print(login);
            login.findViewById(R.id.button_login).performClick();
            TestSupport.await(login::isFinishing);
            System.out.println("-> logged in as uid " + HeydoApplication.instance.getUserInfo().getUser().get_uid());
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FirstActicity first = Robolectric.buildActivity(FirstActicity.class, launch).setup().get();
        print(first);
        TestSupport.await(first::isFinishing);
        Intent next = shadowOf(first).getNextStartedActivity();
        System.out.println("-> " + next.getComponent().getClassName());
        // Robolectric does not start the next activity on its own, so the main screen is built
        // from the launcher's intent.
        FcMainActivity main = Robolectric.buildActivity(FcMainActivity.class, next).setup().get();
        // Waits until home_user_name can be found before the screen is printed.
        TestSupport.await(() -> main.findViewById(R.id.home_user_name) != null);
        print(main);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_bar);
        // Starts at index 1, so the tab at index 0 is never tapped.
        for (int i = 1; i < tabs.getChildCount(); i++) {
            System.out.println("-- tap tab \"" + ((TextView) tabs.getChildAt(i)).getText() + "\"");
            tabs.getChildAt(i).performClick();
            // A condition that always holds: it idles the main looper once, so the tap's effects
            // run.
            TestSupport.await(() -> true);
            // A tap that starts an activity prints that activity's class; a tap that does not
            // prints the main screen again.
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (opened != null) {
                System.out.println("-> " + opened.getComponent().getClassName());
            } else {
                print(main);
            }
        }
        // Waits for the pending answers so none arrive after the run.
        TestSupport.awaitRequests();
    }

    private static void account(String phone, String nickname, int gender) {
        // The store keeps the PasswordEncrypter form of PASSWORD for every account.
        Store.User user = TestSupport.server().store.addUser(phone, PasswordEncrypter.encrypt(PASSWORD));
        user.nickname = nickname;
        user.gender = gender;
        // Each poster URL is unique per uid.
        user.poster = "file:///poster-" + user.uid + ".jpg";
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, in depth-first view order.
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
