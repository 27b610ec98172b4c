package com.jt.iwala.personal.me;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.server.Store;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh account on the API server, logged in on this device and in the app. */
final class LoggedIn {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private LoggedIn() {
    }

    static Store.User user(long diamond, long ticket) {
        Store store = TestSupport.server().store;
        Store.User user = store.addUser("1390000" + (4000 + NEXT.incrementAndGet()), "pw");
        user.nickname = "小明";
        user.diamond = diamond;
        user.ticket = ticket;
        user.total_ticket = ticket + 500;
        store.login(DeviceUtils.getGuid(), user);
        UserInfo info = new UserInfo();
        info.setUser(ResponseParser.parseUserEntity(store.userJson(user, null).toString()));
        HeydoApplication.instance.setUserInfo(info);
        return user;
    }
}
