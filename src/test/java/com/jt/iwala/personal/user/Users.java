/*
 * Creates accounts in the test API server's store for the user-page tests, each with a distinct
 * phone number from a shared counter and fixed nickname, poster and birth date. login() also signs
 * this device in on the server and gives the app the same user, parsed from the server's own JSON,
 * so the app and the server agree on who is logged in.
 */
package com.jt.iwala.personal.user;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.server.Store;

import java.util.concurrent.atomic.AtomicLong;

/** Accounts for the user-page tests: made on the server; login() also makes one the app's logged-in user. */
final class Users {
    /**
     * Shared by every test in the run. incrementAndGet makes the first phone 13900000001, and the
     * atomic update keeps numbers distinct even if accounts are made from several threads.
     */
    private static final AtomicLong phones = new AtomicLong(13900000000L);

    private Users() {
    }

    static Store.User add(String nickname) {
        Store.User user = TestSupport.server().store.addUser(String.valueOf(phones.incrementAndGet()), "x");
        user.nickname = nickname;
        user.poster = "file:///avatar/" + user.uid + ".png";
        user.birth_date = "1998-5-20";
        return user;
    }

    static Store.User login(String nickname) {
        Store.User user = add(nickname);
        Store store = TestSupport.server().store;
        store.login(DeviceUtils.getGuid(), user);
        UserInfo info = new UserInfo();
        // The app's copy is built from the JSON the server produces for this user, so the app
        // shows the same fields the API would return.
        info.setUser(ResponseParser.parseUserEntity(store.userJson(user, null).toString()));
        HeydoApplication.instance.setUserInfo(info);
        return user;
    }
}
