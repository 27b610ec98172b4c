/*
 * Helpers shared by the voice call tests, built on the server's in-memory store, which each test
 * reaches through TestSupport. A test creates accounts with newUser, makes one of them the app's
 * signed-in user with signIn, and then reads what the app did through lastBroadcast and windows.
 * signIn also resets the static call state and the media player, so it must run before each test
 * opens a call screen.
 */
package com.jt.iwala.find.audio;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.Store;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared by the voice call tests: accounts on the server replacement, the signed-in app user, the call windows. */
final class AudioTests {
    /**
     * Seeds the phone counter from 13800000000 plus (nanoTime mod 100000) times 1000, so each run
     * starts at a different number. For example, a remainder of 42 gives 13800042000, and the
     * first user gets 13800042001. incrementAndGet keeps phones unique across threads within a
     * run.
     */
    private static final AtomicLong phones = new AtomicLong(13800000000L + System.nanoTime() % 100000 * 1000);

    private AudioTests() {
    }

    static AudioHandlers audio() {
        return TestSupport.server().area(AudioHandlers.class);
    }

    static Store.User newUser(String nickname, long diamond) {
        // The counter value is the account's phone and "pw" its password. The poster URL is built
        // from the uid the store assigned, so each user gets a distinct head image path.
        Store.User user = TestSupport.server().store.addUser(String.valueOf(phones.incrementAndGet()), "pw");
        user.nickname = nickname;
        user.poster = "file:///head/" + user.uid + ".jpg";
        user.diamond = diamond;
        return user;
    }

    /** The app is logged in as {@code user} on this device; call state and players are reset. */
    static void signIn(Store.User user) {
        // In Robolectric, MediaInfo(1000, 0) makes every data source report a 1000 ms duration and
        // prepare with no delay, so players created later can prepare under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioMediaUtils.release();
        // AudioHelper keeps its status and direction in static fields that outlive a test, so a
        // call left open by an earlier test would otherwise block this one.
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        AudioHelper.isIncoming = true;
        UserInfo info = new UserInfo();
        // Builds the app's user by parsing the same JSON the server returns for this user, so
        // local and server profiles match field for field.
        info.setUser(ResponseParser.parseUserEntity(TestSupport.server().store.userJson(user, null).toString()));
        HeydoApplication.instance.setUserInfo(info);
        // Ties this device's GUID to the user on the server, so requests from this device are
        // treated as this user's.
        TestSupport.server().store.login(DeviceUtils.getGuid(), user);
        UserPhoneManager.getInstance().savePhone(HeydoApplication.instance, user.phone);
    }

    static Intent lastBroadcast() {
        List<Intent> sent = Shadows.shadowOf(HeydoApplication.instance).getBroadcastIntents();
        // Returns the most recent broadcast; with none sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    /** The overlay windows shown (the call screen, the bubble, dialogs), oldest first. */
    static List<View> windows() {
        WindowManager manager = (WindowManager) HeydoApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }
}
