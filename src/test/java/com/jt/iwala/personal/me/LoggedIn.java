/*
 * Creates a new server account with the given diamond and ticket balances, a fixed nickname and
 * poster, and a total income 500 above the tickets, then logs it in on the device.
 */
package com.jt.iwala.personal.me;

import com.jt.iwala.TestSupport;
import com.jt.iwala.server.Store;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh account on the API server with the given balances, logged in on this device (TestSupport.login). */
public final class LoggedIn {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private LoggedIn() {
    }

    public static Store.User user(long diamond, long ticket) {
        // The static counter gives every call a new phone, 13900004001, then 13900004002 and so
        // on, so accounts never collide within one run.
        String phone = "1390000" + (4000 + NEXT.incrementAndGet());
        Store.User user = TestSupport.server().store.addUser(phone, "pw");
        user.nickname = "小明";
        user.poster = "file:///data/iwala/head.png";
        user.diamond = diamond;
        user.ticket = ticket;
        // The offset keeps the total distinct from the current tickets; for example 1234 tickets
        // give a total of 1734, as the withdraw tests expect.
        user.total_ticket = ticket + 500;
        TestSupport.login(phone);
        return user;
    }
}
