/*
 * Helpers shared by the picture-screen tests. They make accounts in the single store behind
 * TestSupport.server(), so the screens' requests see those accounts. They also sign the device in
 * on both the server and the app, find the list inside a refresh view, write a small image file,
 * and host a fragment in a bare activity. Call signIn before starting a screen that sends requests
 * as the current user.
 */
package com.jt.iwala.picture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/** Accounts and pictures on the API server replacement for the picture screens' tests. */
public final class Pictures {
    /**
     * A plain static counter that is not thread-safe. It only keeps numbers made in the same
     * nanoTime window apart.
     */
    private static int phones;

    private Pictures() {
    }

    public static Store store() {
        return TestSupport.server().store;
    }

    /** A new account with {@code diamonds}. */
    public static Store.User user(String nickname, long diamonds) {
        // The phone is "1380000", then the last four digits of nanoTime without padding, then the
        // counter. For example, nanoTime ending in 1234 with counter 0 gives 138000012340.
        Store.User user = store().addUser("1380000" + System.nanoTime() % 10000 + (phones++), "x");
        user.nickname = nickname;
        user.poster = "file:///head-" + user.uid + ".jpg";
        user.diamond = diamonds;
        return user;
    }

    /** This device is signed in as {@code user}, on the server and in the app. */
    public static void signIn(Store.User user) {
        store().login(DeviceUtils.getGuid(), user);
        // The user JSON is wrapped in a success envelope so that parseUserInfo reads it as a
        // server reply.
        HeydoApplication.instance.setUserInfo(ResponseParser.parseUserInfo(
                "{\"status\":\"success\",\"user\":" + store().userJson(user, null) + "}"));
    }

    /** The list inside a RefreshRecyclerView. */
    public static RecyclerView list(View refreshView) {
        ViewGroup group = (ViewGroup) refreshView;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) group.getChildAt(i);
            }
        }
        // Only direct children are searched. A view with no RecyclerView child fails the test
        // here.
        throw new AssertionError("no list");
    }

    /** A small picture file, as the camera hands it over (a path; ReleaseActivity saves the photo). */
    public static Uri jpeg() throws IOException {
        // The file is written as PNG despite the method's name, in the app's cache dir.
        File file = File.createTempFile("pick", ".png", HeydoApplication.instance.getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Parsing a bare path gives a Uri with no scheme, only a path.
        return Uri.parse(file.getPath());
    }

    /** Shows the fragment in a plain activity, as a tab page would. */
    public static <T extends Fragment> T show(T fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment and creates its views before returning, so callers can
        // find views right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }
}
