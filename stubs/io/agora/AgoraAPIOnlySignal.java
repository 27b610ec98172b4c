// Stand-in for the Agora signaling SDK (io.agora), which no registry serves.
// Own actions answer through the registered callback on the main thread: login (succeeds for a non-empty
// token), logout, joining a channel, ending one's own invite. What the peer does (invites, receipt, accept,
// refuse, end, join, leave, channel message) arrives only through the peer* methods, which tests call.
package io.agora;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AgoraAPIOnlySignal extends AgoraAPI {
    static final AgoraAPIOnlySignal INSTANCE = new AgoraAPIOnlySignal();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAgoraAPI.CallBack callback = new NativeAgoraAPI.CallBack();
    private String account;
    private String channel;
    private final List<String> invited = new ArrayList<>();

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void callbackSet(NativeAgoraAPI.CallBack callback) {
        this.callback = callback;
    }

    /**
     * appId, uid and deviceId are not checked and any non-empty token logs in, whereas the
     * signaling service checks the token before login succeeds.
     */
    public void login(String appId, final String account, String token, final int uid, String deviceId) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoginFailed(TextUtils.isEmpty(account) ? 101 : 206);
                }
            });
            return;
        }
        this.account = account;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginSuccess(uid, 0);
            }
        });
    }

    public void logout() {
        if (account == null) {
            return;
        }
        account = null;
        channel = null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLogout(0);
            }
        });
    }

    /** 1 while logged in, else 0. */
    public int isOnline() {
        return account != null ? 1 : 0;
    }

    public void channelJoin(final String channelId) {
        final boolean online = account != null;
        if (online) {
            channel = channelId;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    callback.onChannelJoined(channelId);
                } else {
                    callback.onChannelJoinFailed(channelId, 1);
                }
            }
        });
    }

    public void channelLeave(String channelId) {
        if (channelId != null && channelId.equals(channel)) {
            channel = null;
        }
    }

    public void channelInviteUser(String channelId, String peer, int uid) {
        // Only records the invite; the SDK sends it to the peer, which this stub never does, so
        // peer events come only from the test methods below.
        invited.add(channelId + "/" + peer);
    }

    /**
     * This and channelInviteRefuse are no-ops here; the SDK passes the answer on to the inviting
     * peer.
     */
    public void channelInviteAccept(String channelId, String peer, int uid) {
    }

    public void channelInviteRefuse(String channelId, String peer, int uid) {
    }

    public void channelInviteEnd(final String channelId, final String peer, final int uid) {
        invited.remove(channelId + "/" + peer);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteEndByMyself(channelId, peer, uid);
            }
        });
    }

    /** For tests: the channel this account is in, or null. */
    public String currentChannel() {
        return channel;
    }

    /** For tests: whether an invite to peer into channelId is open. */
    public boolean hasInvited(String channelId, String peer) {
        return invited.contains(channelId + "/" + peer);
    }

    /** For tests: peer invites this account into channelId. */
    public void peerInvites(String channelId, String peer, int uid) {
        callback.onInviteReceived(channelId, peer, uid);
    }

    /** For tests: peer's device got this account's invite. */
    public void peerReceivesInvite(String channelId, String peer, int uid) {
        callback.onInviteReceivedByPeer(channelId, peer, uid);
    }

    /** For tests: peer accepts this account's invite. */
    public void peerAccepts(String channelId, String peer, int uid) {
        invited.remove(channelId + "/" + peer);
        callback.onInviteAcceptedByPeer(channelId, peer, uid);
    }

    /** For tests: peer refuses this account's invite. */
    public void peerRefuses(String channelId, String peer, int uid) {
        invited.remove(channelId + "/" + peer);
        callback.onInviteRefusedByPeer(channelId, peer, uid);
    }

    /** For tests: peer ends (cancels or hangs up) the invite between them. */
    public void peerEnds(String channelId, String peer, int uid) {
        invited.remove(channelId + "/" + peer);
        callback.onInviteEndByPeer(channelId, peer, uid);
    }

    /** For tests: peer joins the channel this account is in. */
    public void peerJoins(String peer, int uid) {
        callback.onChannelUserJoined(peer, uid);
    }

    /** For tests: peer leaves the channel this account is in. */
    public void peerLeaves(String peer, int uid) {
        callback.onChannelUserLeaved(peer, uid);
    }

    /** For tests: peer sends a message to the channel. */
    public void peerSendsChannelMessage(String channelId, String peer, int uid, String msg) {
        callback.onMessageChannelReceive(channelId, peer, uid, msg);
    }
}
