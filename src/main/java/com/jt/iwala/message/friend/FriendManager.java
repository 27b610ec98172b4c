/*
 * Caches, per logged-in user, whether each uid is a mutual friend, filling the cache from
 * TIMFriendshipManager.checkFriends and telling observers through Bundles. isFriend answers from
 * the cache at once and starts a check for a uid it has not seen; the check, addFriend (which
 * re-checks) and deleteFriend all write the same map. The owner field ties the map to one login,
 * so switching users drops every cached answer.
 */
package com.jt.iwala.message.friend;

import android.app.Activity;
import android.os.Bundle;

import com.jt.iwala.core.utils.ToastUtils;
import com.tencent.TIMAddFriendRequest;
import com.tencent.TIMFriendCheckParam;
import com.tencent.TIMFriendCheckResult;
import com.tencent.TIMFriendRelationType;
import com.tencent.TIMFriendResult;
import com.tencent.TIMFriendStatus;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMManager;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Knows who is a friend of the logged-in user (both list each other) and adds friends. Observers
 * get a Bundle: "type_message" 2 when relations changed, 3 with "key_friends_ids" when friends were removed.
 */
public class FriendManager extends Observable {
    public static final int TYPE_REFRESH = 2;
    public static final int TYPE_REMOVED = 3;
    private static final FriendManager INSTANCE = new FriendManager();

    /**
     * Maps each uid to its friend answer for the owner; false also stands for a check that is
     * still waiting.
     */
    private final Map<String, Boolean> friends = new HashMap<>();
    private String owner;

    public static FriendManager getInstance() {
        return INSTANCE;
    }

    /** The known answer; an unknown user is asked about and counts as a stranger until the answer comes. */
    public boolean isFriend(String uid) {
        String me = TIMManager.getInstance().getLoginUser();
        // With no login the map is cleared on every call, so nothing stays cached.
        if (me == null || !me.equals(owner)) {
            friends.clear();
            owner = me;
        }
        Boolean friend = friends.get(uid);
        if (friend == null) {
            // Storing false first means repeated calls while the check is in flight send no more
            // requests; if the check fails, the false stays and the uid is not asked about again.
            friends.put(uid, false);
            check(uid);
            return false;
        }
        return friend;
    }

    private void check(String uid) {
        TIMFriendCheckParam param = new TIMFriendCheckParam();
        param.setIdentifiers(Collections.singletonList(uid));
        TIMFriendshipManager.getInstance().checkFriends(param, new TIMValueCallBack<List<TIMFriendCheckResult>>() {
            @Override
            public void onSuccess(List<TIMFriendCheckResult> results) {
                boolean changed = false;
                for (TIMFriendCheckResult result : results) {
                    boolean friend = result.getRelationType() == TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_BOTH;
                    // put returns the earlier value: a placeholder false answered false is no
                    // change, while one answered true is; a uid not yet in the map always counts
                    // as a change.
                    changed |= !Boolean.valueOf(friend).equals(friends.put(result.getIdentifier(), friend));
                }
                if (changed) {
                    notifyChange(TYPE_REFRESH, false, new ArrayList<String>());
                }
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    public void addFriend(final Activity activity, final String uid) {
        TIMAddFriendRequest request = new TIMAddFriendRequest();
        request.setIdentifier(uid);
        TIMFriendshipManager.getInstance().addFriend(Collections.singletonList(request), new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onSuccess(List<TIMFriendResult> results) {
                // Only one request is sent, so the first result is its answer.
                boolean already = results.get(0).getStatus() == TIMFriendStatus.TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND;
                ToastUtils.show(activity, already ? "已在好友列表中" : "已发送好友申请");
                // Re-checks so that the cache and observers follow the new relation.
                check(uid);
            }

            @Override
            public void onError(int code, String desc) {
                ToastUtils.show(activity, "添加好友失败");
            }
        });
    }

    /** Takes the user off the friend list; done runs when that worked. */
    public void deleteFriend(final Activity activity, final String uid, final Runnable done) {
        TIMAddFriendRequest request = new TIMAddFriendRequest();
        request.setIdentifier(uid);
        TIMFriendshipManager.getInstance().delFriend(Collections.singletonList(request), new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onSuccess(List<TIMFriendResult> results) {
                // A new ArrayList is made because the Bundle's putStringArrayList takes that type;
                // observers are told before done runs.
                onFriendsRemoved(new ArrayList<>(Collections.singletonList(uid)));
                done.run();
            }

            @Override
            public void onError(int code, String desc) {
                ToastUtils.show(activity, "删除好友失败");
            }
        });
    }

    /** Tells the observers that this user removed these friends. */
    private void onFriendsRemoved(ArrayList<String> ids) {
        for (String id : ids) {
            friends.put(id, false);
        }
        notifyChange(TYPE_REMOVED, true, ids);
    }

    private void notifyChange(int type, boolean initiative, ArrayList<String> ids) {
        Bundle bundle = new Bundle();
        bundle.putInt("type_message", type);
        bundle.putBoolean("is_initiative", initiative);
        bundle.putStringArrayList("key_friends_ids", ids);
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers(bundle);
    }
}
