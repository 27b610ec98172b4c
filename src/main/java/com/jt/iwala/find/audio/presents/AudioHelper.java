/*
 * Wraps the Agora signaling client and RTC media engine for one-to-one voice calls. A static block
 * creates both engines when the class loads and registers callbacks that turn each engine event
 * into an app-wide broadcast Intent using Constants.AgoraActions, so screens listen for broadcasts
 * instead of holding callbacks. Call status, mute and speaker flags and the channel flag are
 * static and shared by every instance, while each instance keeps its own context for toasts and
 * its own data stream id. A call runs loginSignal, then callUser or an accepted invite leading to
 * joinRoom, and ends with leaveRoom or endInvite.
 */
package com.jt.iwala.find.audio.presents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.f1llib.callback.RequestCallback;
import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.find.audio.presents.callback.AudioCallback;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.f1llib.utils.NetworkUtils;
import com.jt.iwala.util.SignUtils;

import io.agora.AgoraAPI;
import io.agora.AgoraAPIOnlySignal;
import io.agora.NativeAgoraAPI;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioHelper {

    /**
     * This class itself only moves status between FREE and CALLING, and callUser refuses to dial
     * unless it is FREE.
     */
    public static enum AudioStatus{
        FREE,
        CALLING,
        RINGING,
        TALKING
    }

    private Context context;
    private AudioCallback callback;

    /**
     * Both engine handles are static, so every AudioHelper instance shares one signaling client
     * and one media engine. releaseEngine clears them, and initEngine must run again before any
     * method that uses them.
     */
    private static AgoraAPIOnlySignal signalingApi;
    private static RtcEngine rtcEngine;
    /**
     * Id of this instance's data stream; a value of 0 or below means there is none yet, and
     * sendMessage then creates one.
     */
    private int streamId;
    /**
     * Shared by all instances, so a second AudioHelper sees a call placed through the first.
     */
    public static AudioStatus status = AudioStatus.FREE;
    public static boolean speakerEnabled = false;
    public static boolean handsFreeDefault = true;
    public static boolean remoteMuted = false;
    public static boolean localMuted = false;
    /**
     * false while this side places an outgoing call
     */
    public static boolean isIncoming = true;
    /**
     * true while this account is in a signaling channel (set on join, cleared by leaveRoom).
     */
    public static boolean signalChannelAlive = false;
    /**
     * The speakerphone state last set.
     */
    public static boolean speakerOn = false;

    static {
        // Runs once when the class loads, so HeydoApplication.instance must already be set before
        // AudioHelper is first touched.
        initEngine();
    }

    /**
     * Creates the signaling client and media engine with the app id and wires every engine
     * callback to a broadcast Intent. The media callbacks cover errors, a successful channel join
     * and data stream messages.
     */
    public static void initEngine(){
        signalingApi = AgoraAPI.getInstance(HeydoApplication.instance, Constants.AgoraActions.APP_ID);

        rtcEngine = RtcEngine.create(HeydoApplication.instance,
                Constants.AgoraActions.APP_ID, new IRtcEngineEventHandler() {

                    @Override
                    public void onError(int err) {
                        super.onError(err);
                        Logger.e("AudioHelper","1.6 error, errorcode is " + err);
                    }

                    @Override
                    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                        super.onJoinChannelSuccess(channel, uid, elapsed);
                        Logger.e("AudioHelper","1.6 joined channel is " + channel);
                    }

                    @Override
                    public void onStreamMessage(int uid, int streamId, byte[] data) {
                        super.onStreamMessage(uid, streamId, data);
                        Logger.e("AudioHelper","message Received");
                        // The raw bytes travel in the message_byte extra and the sender's uid, as
                        // a string, in userphone.
                        Intent intent = new Intent(Constants.AgoraActions.ACTION_MESSAGE_RECEIVED);
                        intent.putExtra("message_byte", data);
                        intent.putExtra("userphone", String.valueOf(uid));
                        Logger.e("AudioHelper", "onMessageReceived message is null????   " + (data == null));
                        HeydoApplication.instance.sendBroadcast(intent);
                    }
                });

        signalingApi.callbackSet(new NativeAgoraAPI.CallBack() {

            @Override
            public void onLoginSuccess(int uid, int fd) {
                Logger.e("AudioHelper", "agora login success");
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_LOGIN_SUCCESS));
            }

            @Override
            public void onLoginFailed(int ecode) {
                Logger.e("AudioHelper", "Agora Login falied fail code is " + ecode);
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_LOGIN_FAILED));
            }

            @Override
            public void onLogout(int ecode) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_LOGOUT));
                // After a logout the client logs back in straight away whenever a phone number is
                // stored, so signaling stays connected for signed-in users.
                if (UserPhoneManager.getInstance().hasPhone()) {
                    loginSignal();
                }
            }

            @Override
            public void onLog(String txt) {
            }

            @Override
            public void onChannelJoined(String channelId) {
                Logger.e("AudioHelper", "joined");
                // The flag is set here, on the signaling client's confirmation, rather than when
                // joinRoom asks to join.
                signalChannelAlive = true;
                Intent intent = new Intent(Constants.AgoraActions.ACTION_CHANNEL_JOINED);
                intent.putExtra("roomId", channelId);
                Logger.e("AudioHelper", "before broadcase room_id is " + channelId);
                HeydoApplication.instance.sendBroadcast(intent);
            }

            @Override
            public void onInviteReceived(String channelId, String account, int uid) {
                Logger.e("AudioHelper", "reveveid" + uid);
                Intent intent = new Intent(Constants.AgoraActions.ACTION_INVITE_RECEIVED);
                // Receivers get the channel in channel_id and the caller's account in userphone,
                // which is what acceptInvite and refuseInvite take back.
                intent.putExtra("channel_id", channelId);
                intent.putExtra("userphone", account);
                HeydoApplication.instance.sendBroadcast(intent);
            }

            @Override
            public void onChannelUserJoined(String account, int uid) {
                Logger.e("AudioHelper", "userJoined");
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_CHANNEL_USER_JOINED));
            }

            @Override
            public void onChannelJoinFailed(String channelId, int ecode) {
                Logger.e("AudioHelper", "join failed " + ecode);
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_CHANNEL_JOIN_FAILED));
            }

            @Override
            public void onChannelUserLeaved(String account, int uid) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_CHANNEL_USER_LEAVED)
                        .putExtra("userphone", account));
            }

            @Override
            public void onChannelUserList(String[] accounts, int[] uids) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_CHANNEL_USER_LIST));
            }

            @Override
            public void onInviteReceivedByPeer(String channelId, String account, int uid) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_INVITE_RECEIVED_BY_PEER));
            }

            @Override
            public void onInviteEndByPeer(String channelId, String account, int uid) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_INVITE_END_BY_PEER));
            }

            @Override
            public void onInviteEndByMyself(String channelId, String account, int uid) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_INVITE_END_BY_MYSELF));
            }

            @Override
            public void onInviteAcceptedByPeer(String channelId, String account, int uid) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_INVITE_ACCEPTED_BY_PEER));
            }

            @Override
            public void onMessageChannelReceive(String channelId, String account, int uid, String msg) {
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_MESSAGE_CHANNEL_RECEIVE));
            }

            // Invite failures and errors are only logged; neither sends a broadcast.
            @Override
            public void onInviteFailed(String channelId, String account, int uid, int ecode) {
                super.onInviteFailed(channelId, account, uid, ecode);
                Logger.e("AudioHelper", "Invited failed channelId is " + channelId + " account is " + account + "ecode is " + ecode);
            }

            @Override
            public void onError(String name, int ecode, String desc) {
                super.onError(name, ecode, desc);
                Logger.e("AudioHelper", "onError---- name is " + name + "ecode is " + ecode + "desc is " + desc);
            }

            @Override
            public void onInviteRefusedByPeer(String channelId, String account, int uid) {
                super.onInviteRefusedByPeer(channelId, account, uid);
                HeydoApplication.instance.sendBroadcast(new Intent(Constants.AgoraActions.ACTION_INVITE_REFUSED_BY_PEER));
                Logger.e("AudioHelper", "Invited refused by peer ");
            }
        });
    }

    public AudioHelper(Context context, AudioCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Fetches a signaling key from the server, then logs into signaling with the current user's
     * uid. The outcome arrives later as an onLoginSuccess or onLoginFailed broadcast.
     */
    public static void loginSignal(){
        if(!NetworkUtils.isNetworkAvailable(HeydoApplication.instance)){
            ToastUtils.show(HeydoApplication.instance, R.string.no_available_net);
        }

        /**
         * response: sigkey(用户声网登录平台的key值)
         */
        String url;
        // Estimates the server's current time in seconds as the stored server timestamp plus the
        // seconds elapsed since the last launch time. For example, timestamp 5000, launch at 1200
        // and now 1260 give 5060.
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()+
                (System.currentTimeMillis()/1000-HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        // SignUtils.sign builds the request URL from the base URL, the params and this time value.
        url = SignUtils.sign(Constants.ApiUrls.SIGNAL_LOGIN_URL, params, serverTime);
        new HttpRequestBuilder(HeydoApplication.instance, new RequestCallback() {
            @Override
            public void onRequestSuccess(int typeId, String response) {
                try{
                    JSONObject object = new JSONObject(response);
                    String sigkey = object.getString("sigkey");
                    Logger.e("AudioHelper","user id is +============" + HeydoApplication.instance.getUserInfo().getUser().get_uid());
                    signalingApi.login(Constants.AgoraActions.APP_ID, HeydoApplication.instance.getUserInfo().getUser().get_uid(), sigkey, 0, "");
                }catch (Exception e){
                }
            }

            @Override
            public void onRequestFailed(int typeId, FProtocol.NetDataProtocol.ResponseStatus status, String errorMessage) {
                ToastUtils.show(HeydoApplication.instance, "voice 登录失败");
            }
        }).url(url).method(FProtocol.HttpMethod.GET).build().execute();

    }

    public static void logoutSignal(){
        signalingApi.logout();
    }

    /**
     * The signaling client reports 1 when logged in, and any other value counts as offline.
     */
    public static boolean isOnline(){
        return signalingApi.isOnline() == 1;
    }

    /**
     * Places an outgoing call only from FREE. When signaling is offline it starts a login and
     * returns, so the call has to be placed again once the login succeeds.
     */
    public void callUser(String roomId, String targetId){

        if(status != AudioStatus.FREE){
            ToastUtils.show(context, "您正在通话，不能拨打电话");
            return;
        }

        if(!isOnline()){
            loginSignal();
            return;
        }
        // Cleared before joinRoom so that joinRoom's success path invites targetId after joining
        // the channel.
        isIncoming = false;
        joinRoom(roomId, targetId);
        // CALLING is set once the join request has been issued, and joinRoom's failure paths put
        // it back to FREE.
        status = AudioStatus.CALLING;
    }

    public void acceptInvite(String channelId, String userAccount){
        signalingApi.channelInviteAccept(channelId, userAccount, 0);
    }

    /**
     * Ends the pending invite and also leaves both channels through leaveRoom, whereas
     * refuseInvite only answers the invite.
     */
    public void endInvite(String roomId, String userAccount){
        signalingApi.channelInviteEnd(roomId, userAccount, 0);
        leaveRoom(roomId);
    }

    public void refuseInvite(String roomId, String userAccount){
        signalingApi.channelInviteRefuse(roomId, userAccount, 0);
    }

    /**
     * Asks the server for a channel, sending this user's uid, the device id, roomId as the target
     * and inviteAccount as the peer. On success it joins the media channel first, and only when
     * that returns 0 does it join the signaling channel and, for an outgoing call, invite
     * inviteAccount.
     */
    public void joinRoom(String roomId, final String inviteAccount){
        String url;
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()+
                (System.currentTimeMillis()/1000-HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.ParamKeys.USER_ID, HeydoApplication.instance.getUserInfo().getUser().get_uid());
        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(Constants.ParamKeys.TARGET_UID, roomId);
        params.put(Constants.ParamKeys.PEER_UID, inviteAccount);
        url = SignUtils.sign(Constants.ApiUrls.JOIN_ROOM_URL, params, serverTime);
        new HttpRequestBuilder(HeydoApplication.instance, new RequestCallback() {
            @Override
            public void onRequestSuccess(int typeId, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A room_status field means no channel was granted. Values 10002 and 10003
                    // reset status to FREE with one toast, 10004 resets it with another, and any
                    // other value changes nothing.
                    if(object.has("room_status")){
                        int roomStatus = object.getInt("room_status");
                        switch (roomStatus){
                            case 10002:
                            case 10003:
                                status = AudioStatus.FREE;
                                // The toast is posted to the UI thread and is shown only when the
                                // context is an Activity.
                                if(context instanceof Activity){
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(context, "对方正在通话中");
                                        }
                                    });
                                }
                                break;
                            case 10004:
                                status = AudioStatus.FREE;
                                if(context instanceof Activity){
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(context, "对方不在线");
                                        }
                                    });
                                }
                                break;
                        }
                    }else{
                        String channelKey = object.getString("channelKey");
                        String channelId = object.getString("channel_id");
                        // The user's uid is parsed as an int for the media channel, so it must be
                        // numeric.
                        int ecode = rtcEngine.joinChannel(channelKey, channelId, "",
                                Integer.valueOf(HeydoApplication.instance.getUserInfo().getUser().get_uid()));
                        if(ecode == 0){
                            signalingApi.channelJoin(channelId);
                            if(!isIncoming) {
                                signalingApi.channelInviteUser(channelId, inviteAccount, 0);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(int typeId, FProtocol.NetDataProtocol.ResponseStatus responseStatus, String message) {
                ToastUtils.show(context, "加入房间失败");
                status = AudioStatus.FREE;
            }
        }).url(url).method(FProtocol.HttpMethod.GET).build().execute();

    }

    /**
     * Leaves both the signaling channel and the media channel and clears signalChannelAlive.
     */
    public void leaveRoom(String roomId){
        signalingApi.channelLeave(roomId);
        signalChannelAlive = false;
        rtcEngine.leaveChannel();
    }



    public void release() {

    }

    public void onStop() {

    }

    /**
     * After this, every method that touches either engine fails until initEngine runs again.
     */
    public static void releaseEngine() {
        rtcEngine = null;
        signalingApi = null;
    }

    /**
     * remoteMuted and localMuted mirror what was last sent to the engine, and the toggles flip
     * these flags. Changing mute state outside these methods would put the toggles out of step.
     */
    public void muteAllRemoteAudio(boolean mute) {
        remoteMuted =  mute;
        rtcEngine.muteAllRemoteAudioStreams(mute);
    }

    public void muteLocalAudio(boolean mute) {
        localMuted = mute;
        rtcEngine.muteLocalAudioStream(mute);
    }

    public void setSpeakerphone(boolean b) {
        speakerOn = b;
        rtcEngine.setEnableSpeakerphone(b);
    }

    /**
     * Reads the engine itself, unlike toggleSpeaker, which relies on speakerOn.
     */
    public boolean isSpeakerphoneEnabled() {
        return rtcEngine.isSpeakerphoneEnabled();
    }

    public void toggleMute() {
        muteAllRemoteAudio(!remoteMuted);
    }

    public void toggleMic() {
        muteLocalAudio(!localMuted);
    }

    public void toggleSpeaker() {
        setSpeakerphone(!speakerOn);
    }

    /**
     * The returned id, or a negative error code, is kept as is. Because sendMessage checks for 0
     * or below, a failed creation is retried on the next send.
     */
    public void createDataStream() {
        streamId = rtcEngine.createDataStream(true, true);
    }

    public void sendMessage(String message){

        if(streamId<=0){
            createDataStream();
        }
        Logger.e("AudioHelper", "streamId is " + streamId + "message is " + message);
        // The message is sent as bytes in the platform default charset, and the result code is
        // only logged.
        int ecode = rtcEngine.sendStreamMessage(streamId, message.getBytes());
        Logger.e("AudioHelper", "error code is " + ecode);
    }

    /**
     * Setting 0 makes the next sendMessage create a fresh stream.
     */
    public void resetStream() {
        streamId = 0;
    }
}
