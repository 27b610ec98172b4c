/*
 * Holds a fan's user with a follow flag copied from the user at construction.
 */
package com.jt.iwala.message.entity;

import com.jt.iwala.data.model_new.UserEntity;

/**
 * A fan: the user, whether the logged-in user follows them back, and when they followed (seconds).
 */
public class InfoEntity {
    private UserEntity user;
    private boolean is_followed;
    private long followed_at;

    public InfoEntity(UserEntity user, long followedAt) {
        this.user = user;
        this.is_followed = user.isFollowed();
        this.followed_at = followedAt;
    }

    public UserEntity getUser() {
        return user;
    }

    public boolean is_followed() {
        return is_followed;
    }

    /**
     * Changes only this entity's copy; the user's own isFollowed value is not touched here.
     */
    public void setIs_followed(boolean followed) {
        this.is_followed = followed;
    }

    public long getFollowed_at() {
        return followed_at;
    }
}
