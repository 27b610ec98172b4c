/*
 * Receives audio and video room events: request status changes, a ready room, added streams,
 * microphone and camera state, users entering, authorized, updated or leaving, and text messages.
 * isUserInRoom lets the implementer answer a membership query by id.
 */
package com.jt.iwala.live.member.callback;

import com.tencent.av.TIMAvManager;

public interface AvCallback extends BaseCallback {

    void onRequestChanged(String identifier, String status);

    void onAvReady();

    void onStreamAdded(TIMAvManager.StreamRes streamRes);

    void onMicChanged(boolean available, String identifier);

    void onMicOff();

    void onMicOn();

    void onCameraOn();

    void onCameraOff();

    void onUserEntered(String identifier);

    void onUserAuthorized(String identifier, String id);

    void onUserLeft(String identifier);

    void onMessage(String message);

    void onPeerUpdated(String identifier, String id);

    boolean isUserInRoom(String id);

}
