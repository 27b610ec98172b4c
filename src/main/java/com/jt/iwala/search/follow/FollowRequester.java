/*
 * Holds FollowCallback, the interface through which a follow screen is told to follow or unfollow
 * a user by uid.
 */
package com.jt.iwala.search.follow;

/**
 * What a follow screen does when a follow or unfollow of a user is asked for.
 */
public class FollowRequester {

    public interface FollowCallback {
        void onFollow(String uid);

        void onUnfollow(String uid);
    }
}
