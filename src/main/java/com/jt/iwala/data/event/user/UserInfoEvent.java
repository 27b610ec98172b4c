/*
 * An immutable carrier for one UserInfo: the reference is set in the constructor and handed to
 * every subscriber unchanged.
 */
package com.jt.iwala.data.event.user;

import com.jt.iwala.data.model_new.UserInfo;

/**
 * Posted on the default EventBus when the logged-in user's info has been fetched or edited.
 */
public class UserInfoEvent {
    private final UserInfo userInfo;

    public UserInfoEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
