/*
 * Describes one purchasable package and passes it through Intents. It writes itself to the parcel
 * as a single Gson JSON string, which CREATOR parses back, so reading must take exactly that one
 * string.
 */
package com.jt.iwala.data.model_new;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A top-up package: diamonds bought (diamon, free_diamon as bonus), price in cents (money), desc,
 * activity_desc ("None" or empty when there is none). Travels in Intents as Parcelable (as its JSON).
 */
public class TopUpPackageEntity implements Parcelable {
    public String diamon;
    /**
     * Whole cents, so 600 stands for 6.00 yuan.
     */
    public int money;
    public String desc;
    /**
     * Gson builds the object with its no-arg constructor, so this "0" stays when the reply has no
     * free_diamon key.
     */
    public String free_diamon = "0";
    public String activity_desc;

    public String getDiamon() {
        return diamon;
    }

    public int getMoney() {
        return money;
    }

    public String getDesc() {
        return desc;
    }

    public String getFree_diamon() {
        return free_diamon;
    }

    public String getActivity_desc() {
        return activity_desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<TopUpPackageEntity> CREATOR = new Creator<TopUpPackageEntity>() {
        @Override
        public TopUpPackageEntity createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), TopUpPackageEntity.class);
        }

        @Override
        public TopUpPackageEntity[] newArray(int size) {
            return new TopUpPackageEntity[size];
        }
    };
}
