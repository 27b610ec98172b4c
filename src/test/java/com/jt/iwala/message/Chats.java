/*
 * Creates accounts on the test server for the message tests and can sign one in at every layer.
 * add stores a numbered account with a nickname, entity parses the store's JSON for it into the
 * app's model, and login combines both with a device session on the server, the app's UserInfo and
 * an IM login under the same uid. text builds a one-element text message for deliverIncoming.
 */
package com.jt.iwala.message;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.TestSupport;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.server.Store;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMUser;

import java.util.concurrent.atomic.AtomicLong;

/** Accounts for the message tests: on the server, as the app's logged-in user, and in IM. */
public final class Chats {
    /**
     * The first account gets phone 13700000001; this range is separate from the one LiveUsers
     * counts from.
     */
    private static final AtomicLong phones = new AtomicLong(13700000000L);

    private Chats() {
    }

    public static Store.User add(String nickname) {
        Store.User user = TestSupport.server().store.addUser(String.valueOf(phones.incrementAndGet()), "x");
        user.nickname = nickname;
        return user;
    }

    public static UserEntity entity(Store.User user) {
        // Parsed from the same JSON the store serves, so the entity matches what the app receives
        // for this user.
        return ResponseParser.parseUserEntity(TestSupport.server().store.userJson(user, null).toString());
    }

    /** A new account, logged in on the server, in the app and in IM. */
    public static Store.User login(String nickname) {
        Store.User user = add(nickname);
        TestSupport.server().store.login(DeviceUtils.getGuid(), user);
        UserInfo info = new UserInfo();
        info.setUser(entity(user));
        HeydoApplication.instance.setUserInfo(info);
        TIMUser timUser = new TIMUser();
        timUser.setIdentifier(user.uid);
        TIMManager.getInstance().login(0, timUser, "sig", new TIMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String desc) {
                // A failed IM login is turned into an assertion error carrying the IM's
                // description.
                throw new AssertionError(desc);
            }
        });
        return user;
    }

    public static TIMMessage text(String text) {
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        message.addElement(elem);
        return message;
    }
}
