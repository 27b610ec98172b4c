// Stand-in for the Agora RTC SDK (io.agora.rtc), which no registry serves for this API level without native code.
// There is no audio: joining a channel succeeds (onJoinChannelSuccess on the main thread), mute and speaker
// switches are kept, data-stream messages are recorded. A peer's stream message arrives only through
// peerSendsStreamMessage, which tests call on the engine that current() returns.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RtcEngine {
    private static RtcEngine current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler eventHandler;
    private String channel;
    private int nextStreamId = 1;
    private boolean remoteMuted;
    private boolean localMuted;
    private boolean speakerphone;
    private final List<byte[]> sentStreamMessages = new ArrayList<>();

    private RtcEngine(IRtcEngineEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Context and appId are ignored here; the SDK needs the app ID to reach its service.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        current = new RtcEngine(handler);
        return current;
    }

    /** For tests: the engine created last. */
    public static RtcEngine current() {
        return current;
    }

    /** 0 when the join starts, -2 for an empty channel name. */
    public int joinChannel(String key, final String channelName, String optionalInfo, final int uid) {
        if (TextUtils.isEmpty(channelName)) {
            return -2;
        }
        channel = channelName;
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onJoinChannelSuccess(channelName, uid, 0);
            }
        });
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        return 0;
    }

    /** For tests: the channel joined, or null. */
    public String currentChannel() {
        return channel;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        remoteMuted = muted;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localMuted = muted;
        return 0;
    }

    /** For tests. */
    public boolean isLocalAudioMuted() {
        return localMuted;
    }

    /** For tests. */
    public boolean isRemoteAudioMuted() {
        return remoteMuted;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    /**
     * reliable and ordered are ignored here; in the SDK they set whether messages on the stream
     * may be lost or reordered.
     */
    public int createDataStream(boolean reliable, boolean ordered) {
        return nextStreamId++;
    }

    /** 0 when sent; -5 when not in a channel, -2 for a stream that was not created. */
    public int sendStreamMessage(int streamId, byte[] message) {
        if (channel == null) {
            return -5;
        }
        if (streamId <= 0 || streamId >= nextStreamId) {
            return -2;
        }
        sentStreamMessages.add(message);
        return 0;
    }

    /** For tests: the data-stream messages sent so far, oldest first. */
    public List<byte[]> sentStreamMessages() {
        return sentStreamMessages;
    }

    /** For tests: the peer with uid sends data on a stream of this channel. */
    public void peerSendsStreamMessage(int uid, int streamId, byte[] data) {
        eventHandler.onStreamMessage(uid, streamId, data);
    }
}
