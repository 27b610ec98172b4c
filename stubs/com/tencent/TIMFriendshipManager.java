// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
// Each account's friend list is kept in memory; two accounts are mutual friends when each lists the other.
package com.tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager INSTANCE = new TIMFriendshipManager();

    /**
     * Kept only in memory, so every friend list is empty again in a new process.
     */
    private final Map<String, Set<String>> friendLists = new HashMap<>();

    public static TIMFriendshipManager getInstance() {
        return INSTANCE;
    }

    private Set<String> friendsOf(String owner) {
        Set<String> friends = friendLists.get(owner);
        if (friends == null) {
            friends = new HashSet<>();
            friendLists.put(owner, friends);
        }
        return friends;
    }

    private static <T> void answer(final TIMValueCallBack<T> callback, final T result) {
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onError(TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /** Accepted while logged in; requests are not held for confirmation here. */
    public void setAllowType(TIMFriendAllowType type, final TIMCallBack callback) {
        final String me = TIMManager.getInstance().getLoginUser();
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (me != null) {
                    callback.onSuccess();
                } else {
                    callback.onError(TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
                }
            }
        });
    }

    public void checkFriends(TIMFriendCheckParam param, TIMValueCallBack<List<TIMFriendCheckResult>> callback) {
        String me = TIMManager.getInstance().getLoginUser();
        List<TIMFriendCheckResult> results = null;
        if (me != null) {
            results = new ArrayList<>();
            for (String id : param.getIdentifiers()) {
                boolean mine = friendsOf(me).contains(id);
                boolean theirs = friendsOf(id).contains(me);
                TIMFriendRelationType relation = mine && theirs ? TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_BOTH
                        : mine ? TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_MY_UNI
                        : theirs ? TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_OTHER_UNI
                        : TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_NONE;
                results.add(new TIMFriendCheckResult(id, relation));
            }
        }
        answer(callback, results);
    }

    /** Puts each identifier on the logged-in user's friend list. */
    public void addFriend(List<TIMAddFriendRequest> requests, TIMValueCallBack<List<TIMFriendResult>> callback) {
        String me = TIMManager.getInstance().getLoginUser();
        List<TIMFriendResult> results = null;
        if (me != null) {
            results = new ArrayList<>();
            for (TIMAddFriendRequest request : requests) {
                // Only each request's identifier is read and the peer's allow type is never
                // checked, so every add is at once SUCC or ALREADY_FRIEND, never pending.
                boolean added = friendsOf(me).add(request.getIdentifier());
                results.add(new TIMFriendResult(request.getIdentifier(), added
                        ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND));
            }
        }
        answer(callback, results);
    }

    /** Takes each identifier off the logged-in user's friend list (for FriendManager.deleteFriend). */
    public void delFriend(List<TIMAddFriendRequest> requests, TIMValueCallBack<List<TIMFriendResult>> callback) {
        String me = TIMManager.getInstance().getLoginUser();
        List<TIMFriendResult> results = null;
        if (me != null) {
            results = new ArrayList<>();
            for (TIMAddFriendRequest request : requests) {
                friendsOf(me).remove(request.getIdentifier());
                results.add(new TIMFriendResult(request.getIdentifier(), TIMFriendStatus.TIM_FRIEND_STATUS_SUCC));
            }
        }
        answer(callback, results);
    }

    /** For tests: the other account owner puts identifier on its own friend list. */
    public void addFriendFor(String owner, String identifier) {
        friendsOf(owner).add(identifier);
    }
}
