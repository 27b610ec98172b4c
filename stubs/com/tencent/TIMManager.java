// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
// It keeps login state, conversations and messages in memory. Callbacks of the SDK's own calls are posted
// to the main thread. A message from another user arrives only through deliverIncoming, which tests call.
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TIMManager {
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_USER_SIG_INVALID = 70001;

    private static final TIMManager INSTANCE = new TIMManager();

    private Context context;
    private String loginUser;
    private String loginSig;
    /** Sigs that expired (expireUserSig): refused at login until the app gets a new one from its server. */
    private final Set<String> expiredSigs = new HashSet<>();
    private TIMUserStatusListener userStatusListener;
    private final List<TIMMessageListener> messageListeners = new ArrayList<>();
    /** Conversations of each account, by type and peer, as the SDK's local store keeps them. */
    private final Map<String, Map<String, TIMConversation>> stores = new HashMap<>();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Only the context is kept; login here does not check that init ran.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void disableBeaconReport() {
    }

    /**
     * Does nothing here, unlike the SDK, where it sets how much the SDK logs.
     */
    public void setLogLevel(TIMLogLevel level) {
    }

    /**
     * Does nothing here; TIMFriendshipManager always keeps friend lists in memory, whatever the
     * flag.
     */
    public void enableFriendshipStorage(boolean enable) {
    }

    /** Offline push comes through the vendor's push channel, which is not here: nothing to turn on. */
    public void configOfflinePushSettings(TIMOfflinePushSettings settings) {
    }

    /** Succeeds for a user with an identifier and a non-empty sig that has not expired. */
    public void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack callback) {
        // Checked locally only: sdkAppId is ignored and no server is asked, so any non-empty sig
        // not marked by expireUserSig logs in, and a second login replaces the first user without
        // a logout.
        final int code;
        if (user == null || TextUtils.isEmpty(user.getIdentifier())) {
            code = ERR_INVALID_PARAMETERS;
        } else if (TextUtils.isEmpty(userSig) || expiredSigs.contains(userSig)) {
            code = ERR_USER_SIG_INVALID;
        } else {
            code = 0;
            loginUser = user.getIdentifier();
            loginSig = userSig;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, code == ERR_USER_SIG_INVALID ? "userSig is empty or expired" : "identifier is empty");
                }
            }
        });
    }

    public void logout(final TIMCallBack callback) {
        final boolean wasLoggedIn = loginUser != null;
        loginUser = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (wasLoggedIn) {
                    callback.onSuccess();
                } else {
                    callback.onError(ERR_NOT_LOGGED_IN, "not logged in");
                }
            }
        });
    }

    /** The logged-in identifier, or null. */
    public String getLoginUser() {
        return loginUser;
    }

    public void setUserStatusListener(TIMUserStatusListener listener) {
        userStatusListener = listener;
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(TIMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /** For tests: drops the message listeners that earlier tests' screens left registered (a new process has none). */
    public void clearMessageListeners() {
        messageListeners.clear();
    }

    private Map<String, TIMConversation> store() {
        String owner = loginUser == null ? "" : loginUser;
        Map<String, TIMConversation> store = stores.get(owner);
        if (store == null) {
            store = new LinkedHashMap<>();
            stores.put(owner, store);
        }
        return store;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + ":" + peer;
        TIMConversation conversation = store().get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            store().put(key, conversation);
        }
        return conversation;
    }

    /** Conversations that hold at least one message, the latest active first. */
    private List<TIMConversation> activeConversations() {
        List<TIMConversation> list = new ArrayList<>();
        for (TIMConversation conversation : store().values()) {
            if (!conversation.messages.isEmpty()) {
                list.add(conversation);
            }
        }
        Collections.sort(list, new Comparator<TIMConversation>() {
            @Override
            public int compare(TIMConversation a, TIMConversation b) {
                return Long.compare(b.lastSequence(), a.lastSequence());
            }
        });
        return list;
    }

    public long getConversationCount() {
        return activeConversations().size();
    }

    public TIMConversation getConversationByIndex(long index) {
        List<TIMConversation> list = activeConversations();
        return index >= 0 && index < list.size() ? list.get((int) index) : null;
    }

    /** Removes the conversation and its messages; false if there was none. */
    public boolean deleteConversation(TIMConversationType type, String peer) {
        return store().remove(type + ":" + peer) != null;
    }

    void notifyListeners(TIMMessage msg) {
        List<TIMMessage> msgs = new ArrayList<>();
        msgs.add(msg);
        for (TIMMessageListener listener : new ArrayList<>(messageListeners)) {
            if (listener.onNewMessages(msgs)) {
                break;
            }
        }
    }

    /** For tests: a C2C message from peer reaches the logged-in user. */
    public void deliverIncoming(String peer, TIMMessage msg) {
        deliverIncoming(TIMConversationType.C2C, peer, peer, msg);
    }

    /**
     * For tests: a message from sender arrives in the conversation (type, peer) of the logged-in user
     * (for a group, peer is the group id), is kept unread and handed to the message listeners.
     */
    public void deliverIncoming(TIMConversationType type, String peer, String sender, TIMMessage msg) {
        if (loginUser == null) {
            throw new IllegalStateException("no user is logged in to IM");
        }
        TIMConversation conversation = getConversation(type, peer);
        msg.conversation = conversation;
        msg.sender = sender;
        msg.self = false;
        msg.read = false;
        msg.status = TIMMessageStatus.SendSucc;
        msg.timestamp = System.currentTimeMillis() / 1000;
        conversation.messages.add(msg);
        notifyListeners(msg);
    }

    /** For tests: the account logs in elsewhere; this login ends and the status listener is told. */
    public void forceOffline() {
        loginUser = null;
        if (userStatusListener != null) {
            userStatusListener.onForceOffline();
        }
    }

    /** For tests: the login's user sig expires; this login ends and the status listener is told. */
    public void expireUserSig() {
        loginUser = null;
        expiredSigs.add(loginSig);
        if (userStatusListener != null) {
            userStatusListener.onUserSigExpired();
        }
    }
}
