// Stand-in for the Agora RTC SDK (io.agora.rtc), which no registry serves for this API level without native code.
package io.agora.rtc;

/** The engine's events; each does nothing until overridden. */
public abstract class IRtcEngineEventHandler {
    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onStreamMessage(int uid, int streamId, byte[] data) {
    }
}
