// Stand-in for the Agora signaling SDK (io.agora), which no registry serves.
package io.agora;

public class NativeAgoraAPI {
    /** The signaling events; each does nothing until overridden. */
    public static class CallBack {
        public void onLoginSuccess(int uid, int fd) {
        }

        public void onLoginFailed(int ecode) {
        }

        public void onLogout(int ecode) {
        }

        public void onLog(String txt) {
        }

        public void onChannelJoined(String channelID) {
        }

        public void onChannelJoinFailed(String channelID, int ecode) {
        }

        public void onChannelUserJoined(String account, int uid) {
        }

        public void onChannelUserLeaved(String account, int uid) {
        }

        public void onChannelUserList(String[] accounts, int[] uids) {
        }

        public void onInviteReceived(String channelID, String account, int uid) {
        }

        public void onInviteReceivedByPeer(String channelID, String account, int uid) {
        }

        public void onInviteAcceptedByPeer(String channelID, String account, int uid) {
        }

        public void onInviteRefusedByPeer(String channelID, String account, int uid) {
        }

        public void onInviteFailed(String channelID, String account, int uid, int ecode) {
        }

        public void onInviteEndByPeer(String channelID, String account, int uid) {
        }

        public void onInviteEndByMyself(String channelID, String account, int uid) {
        }

        public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        }

        public void onError(String name, int ecode, String desc) {
        }
    }
}
