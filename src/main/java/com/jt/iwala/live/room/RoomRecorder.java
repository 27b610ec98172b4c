/*
 * Saves the room the user is in (room id, group id and whether they created it) to
 * SharedPreferences, so exitRoomIfSaved can later close or leave that room on the server.
 * saveRecord and clearRecord write the record. exitRoomIfSaved reads it, sends a close request for
 * a creator and a leave request otherwise, then clears it. The preferences handle is taken from
 * the first context passed in and reused by every method afterwards.
 */
package com.jt.iwala.live.room;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

/**
 * 记录直播页面是否退出
 */
public class RoomRecorder {

    private static RoomRecorder instance;

    private RoomRecorder() {
    }

    public static RoomRecorder getInstance() {
        if (instance == null) {
            instance = new RoomRecorder();
        }
        return instance;
    }


    /**
     * Keys of the single stored record; saveRecord overwrites all three together, and clearRecord
     * removes them.
     */
    private final String PREF_NAME = "room_recorder";
    private final String KEY_ROOM_ID = "room_id";
    private final String KEY_GROUP_ID = "group_id";
    private final String KEY_IS_CREATOR = "is_creator";

    private SharedPreferences preferences;

    public void saveRecord(Context context, String roomId, String groupId,
                           boolean isCreator) {
        // Taken once from the first context given; later calls use this same handle whatever
        // context they pass.
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ROOM_ID, roomId);
        editor.putString(KEY_GROUP_ID, groupId);
        editor.putBoolean(KEY_IS_CREATOR, isCreator);
        // commit writes synchronously, so the record is on disk before saveRecord returns.
        editor.commit();
    }

    public void clearRecord(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
        }
        preferences.edit().clear().commit();
    }

    /**
     * Acts only when a non-empty room id is stored. The creator closes the room and anyone else
     * leaves it. The stored record is cleared once the request is sent.
     */
    public void exitRoomIfSaved(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
        }
        // Without a stored room the default "" makes this false, so nothing is sent and nothing is
        // cleared.
        if (!TextUtils.isEmpty(preferences.getString(KEY_ROOM_ID, ""))) {
            String roomId = preferences.getString(KEY_ROOM_ID, "");
            String groupId = preferences.getString(KEY_GROUP_ID, "");
            boolean isCreator = preferences.getBoolean(KEY_IS_CREATOR, false);
            if (isCreator) {
                notifyRoomClosed(context, roomId);
            } else {
                leaveRoom(context, roomId);
            }
            // Both requests are built without a callback, so the record is dropped whether or not
            // the server accepts them.
            clearRecord(context);

        }
    }

    private void notifyRoomClosed(Context context, String roomId) {
        // Server time estimate: stored server timestamp plus local seconds since
        // getLastLaunchTime.
        String timestamp = String.valueOf(HeydoApplication.instance
                .getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> _param = new HashMap<String, String>();
        _param.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        _param.put(Constants.ParamKeys.ROOM_ID, String.valueOf(roomId));
        final String sign = SignUtils.sign(
                Constants.ApiUrls.CLOSE_ROOM, _param,
                timestamp);
        // The reply is ignored, since the callback is null; the parameters go both into the
        // signature and onto the GET request.
        new HttpRequestBuilder(context, null).url(sign)
                .method(FProtocol.HttpMethod.GET).params(_param)
                .build().execute();
    }


    private void leaveRoom(Context context, String roomId) {
        String timestamp = String.valueOf(HeydoApplication.instance
                .getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> _param = new HashMap<String, String>();
        _param.put(Constants.ParamKeys.ROOM_ID, String.valueOf(roomId));
        _param.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        // Reads the uid from the application's current user info, so that user must be set before
        // this runs.
        _param.put(Constants.ParamKeys.UID, HeydoApplication.instance
                .getUserInfo().getUser().get_uid());
        final String sign = SignUtils.sign(
                Constants.ApiUrls.LEAVE_ROOM, _param,
                timestamp);
        // Unlike notifyRoomClosed, neither a method nor params are set on the builder; only the
        // signed URL is sent.
        new HttpRequestBuilder(context, null).url(sign).build()
                .execute();
    }
}
