/*
 * Helpers the tests share: the single API server, a polling wait that drives the main looper, a
 * wait for outstanding HTTP requests, and a shortcut login. await is the building block, since
 * awaitRequests waits on HttpRequestBuilder.pending() through it; login works on the server's
 * store and handlers directly instead of through screens.
 */
package com.jt.iwala;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.f1llib.requestdata.HttpRequestBuilder;
import com.f1llib.utils.PasswordEncrypter;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.server.ApiServer;
import com.jt.iwala.server.LoginHandlers;
import com.jt.iwala.server.Store;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared by the screen tests: the API server replacement and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The API server of this JVM, started once where iwala.api.host points. */
    public static ApiServer server() {
        try {
            // Every call goes through startFromProperty; the IOException is rethrown unchecked, so
            // tests need no throws clause.
            return ApiServer.startFromProperty();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after about 5 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline comes from nanoTime, which clock changes do not move.
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            // Idles before the first check, so work already queued can satisfy the condition
            // without any sleep; await(() -> true) just idles once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met during the last idle
            // still passes.
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every request sent has been answered, so that no answer reaches the next test (call it in @After). */
    public static void awaitRequests() {
        do {
            // Handling an answer on the main looper can send another request, so after idling the
            // count is read again, and the wait repeats while any request remains.
            await(() -> HttpRequestBuilder.pending() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (HttpRequestBuilder.pending() > 0);
    }

    /**
     * Leaves the app logged in as the account of {@code phone} (made with password "password" if new), as a
     * finished login does: server session of this device, saved account and login id, IM login.
     */
    public static UserInfo login(String phone) {
        Store.User user = server().store.userByPhone(phone);
        if (user == null) {
            user = server().store.addUser(phone, PasswordEncrypter.encrypt("password"));
            // A new account's nickname is "user" plus the last four digits, so 13700001234 gives
            // user1234; phone needs at least four characters.
            user.nickname = "user" + phone.substring(phone.length() - 4);
        }
        // signIn's answer is parsed the way a real login response would be.
        UserInfo info = ResponseParser.parseUserInfo(
                server().area(LoginHandlers.class).signIn(DeviceUtils.getGuid(), user).toString());
        HeydoApplication.instance.setUserInfo(info);
        UserPhoneManager.getInstance().savePhone(HeydoApplication.instance, user.uid);
        TIMUser timUser = new TIMUser();
        timUser.setIdentifier(user.uid);
        // The IM login's outcome is ignored and not awaited.
        TIMManager.getInstance().login(0, timUser, info.getSig(), new TIMCallBack() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onSuccess() {
            }
        });
        return info;
    }
}
