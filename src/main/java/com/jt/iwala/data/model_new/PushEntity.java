/*
 * Carries a push payload between components as a Parcelable. writeToParcel stores the whole object
 * as one Gson JSON string, and CREATOR reads that one string back and rebuilds the object. The
 * parcel therefore holds nothing else, and every public field survives the round trip.
 */
package com.jt.iwala.data.model_new;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A push message's payload (JSON): type 0 live notice (roomId), 1 picture (picture_id), 3 chat, 5 user (user_id),
 * 6 push page; title and content are what the notification shows. Travels in Intents as Parcelable (as its JSON).
 */
public class PushEntity implements Parcelable {
    /**
     * Decides which of picture_id, user_id or roomId is meaningful; when the key is absent it
     * stays 0.
     */
    public int type;
    public String title;
    public String content;
    public String picture_id;
    public String user_id;
    public String roomId;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getRoomId() {
        return roomId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<PushEntity> CREATOR = new Creator<PushEntity>() {
        @Override
        public PushEntity createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), PushEntity.class);
        }

        @Override
        public PushEntity[] newArray(int size) {
            return new PushEntity[size];
        }
    };
}
