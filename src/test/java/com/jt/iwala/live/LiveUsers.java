/*
 * Creates accounts on the in-process test server for the live-screen tests and can make one the
 * signed-in user everywhere. login builds on add: it stores the device session in the store,
 * parses the store's JSON for that user into the app's UserInfo, then logs TIMManager in under the
 * same uid, so the server, the app and IM all name one account.
 */
package com.jt.iwala.live;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.server.LiveHandlers;
import com.jt.iwala.server.Store;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;

import java.util.concurrent.atomic.AtomicLong;

/** Accounts for the live tests: made on the server; login() also logs the app (and its IM) in as one. */
final class LiveUsers {
    /**
     * Each add takes the next value, so the first account gets phone 13600000001; this range stays
     * clear of the one Chats counts from for the first hundred million accounts.
     */
    private static final AtomicLong phones = new AtomicLong(13600000000L);

    private LiveUsers() {
    }

    static Store store() {
        return TestSupport.server().store;
    }

    static LiveHandlers live() {
        return TestSupport.server().area(LiveHandlers.class);
    }

    static Store.User add(String nickname, int level) {
        Store.User user = store().addUser(String.valueOf(phones.incrementAndGet()), "x");
        user.nickname = nickname;
        user.experience = Store.experienceFor(level);
        user.poster = "http://127.0.0.1:1/avatar/" + user.uid + ".png";
        return user;
    }

    static Store.User login(String nickname, long diamonds) {
        Store.User user = add(nickname, 2);
        user.diamond = diamonds;
        store().login(DeviceUtils.getGuid(), user);
        UserInfo info = new UserInfo();
        // The app's copy is parsed from the store's JSON at this moment, so later changes to the
        // Store.User fields do not reach it unless the caller parses again.
        info.setUser(ResponseParser.parseUserEntity(store().userJson(user, null).toString()));
        HeydoApplication.instance.setUserInfo(info);
        TIMManager.getInstance().clearMessageListeners();
        TIMUser imUser = new TIMUser();
        imUser.setIdentifier(user.uid);
        // Both callbacks are empty, so the IM login result is not checked here.
        TIMManager.getInstance().login(0, imUser, "sig", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess() {
            }
        });
        return user;
    }
}
