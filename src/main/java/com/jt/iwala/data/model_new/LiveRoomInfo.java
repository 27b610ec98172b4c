/*
 * Static fields only, so there is one current room for the whole process. Values stay until they
 * are overwritten, since nothing here clears them. Static state is lost when the process is
 * killed, so a screen recreated after that reads nulls and 0.
 */
package com.jt.iwala.data.model_new;

/**
 * The live room being entered: FcMainActivity.enterRoom sets it before it starts AvActivity,
 * which reads it.
 */
public class LiveRoomInfo {

    private static String hostUid;
    private static String hostNickname;
    private static String hostAvatar;
    /**
     * An int that is 0 until setRoomId is called.
     */
    private static int roomId;
    private static String chatId;

    public static String getHostUid() {
        return hostUid;
    }

    public static void setHostUid(String hostUid) {
        LiveRoomInfo.hostUid = hostUid;
    }

    public static String getHostNickname() {
        return hostNickname;
    }

    public static void setHostNickname(String hostNickname) {
        LiveRoomInfo.hostNickname = hostNickname;
    }

    public static String getHostAvatar() {
        return hostAvatar;
    }

    public static void setHostAvatar(String hostAvatar) {
        LiveRoomInfo.hostAvatar = hostAvatar;
    }

    public static int getRoomId() {
        return roomId;
    }

    public static void setRoomId(int roomId) {
        LiveRoomInfo.roomId = roomId;
    }

    public static String getChatId() {
        return chatId;
    }

    public static void setChatId(String chatId) {
        LiveRoomInfo.chatId = chatId;
    }
}
