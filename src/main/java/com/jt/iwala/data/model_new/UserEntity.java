/*
 * Maps a server user and carries it between screens. Gson fills the private fields by name from
 * the reply, and the same Gson form is used for parcelling: writeToParcel writes the object as one
 * JSON string and CREATOR parses it back. The setters change only the local copy, for example
 * after a profile edit or a follow tap. clone gives a field-by-field copy that can be edited
 * without touching the original, since every field is a String or a primitive.
 */
package com.jt.iwala.data.model_new;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * A user as the server sends it (the user-info reply carries the envelope on the same level).
 * gender: 1 man, 2 woman. Travels in Intents as Serializable or Parcelable (as its JSON).
 */
public class UserEntity extends BaseEntity implements Parcelable, Cloneable {
    private String uid;
    private String phone;
    private String nickname;
    private String logo;
    private String logo_big;
    private String poster;
    private String level_desc;
    /**
     * 1 stands for man and 2 for woman; it is 0 when the key is absent.
     */
    private int gender;
    private int age;
    private String area;
    private String birth_date;
    private String blood_type;
    private String constellation;
    private String desc;
    private String occupation;
    private String emotional;
    private int diamond;
    private long experience;
    private long ticket;
    private String total_ticket;
    private String follower_count;
    private String followee_count;
    private int picture_count;
    private boolean is_bot;
    /**
     * Kept as the server's String; only the exact value "1" counts as followed.
     */
    private String is_followed;

    public String get_uid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo_big() {
        return logo_big;
    }

    public void setLogo_big(String logoBig) {
        this.logo_big = logoBig;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getLevel_desc() {
        return level_desc;
    }

    /**
     * Anything but 1, including an absent gender (0), counts as not a man.
     */
    public boolean isMan() {
        return gender == 1;
    }

    public void setSexIsMan(boolean man) {
        gender = man ? 1 : 2;
    }

    /** The sex as shown on screen. */
    public String getGender() {
        // Follows isMan, so gender 0 and gender 2 both give the second character.
        return isMan() ? "男" : "女";
    }

    public int getAge() {
        return age;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birthDate) {
        this.birth_date = birthDate;
    }

    public String getBlood_type() {
        return blood_type;
    }

    public void setBlood_type(String bloodType) {
        this.blood_type = bloodType;
    }

    public String getConstellation() {
        return constellation;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getEmotional() {
        return emotional;
    }

    public void setEmotional(String emotional) {
        this.emotional = emotional;
    }

    public int getDiamond() {
        return diamond;
    }

    /**
     * Takes a long but stores an int; the cast keeps the value only while it lies within int
     * range.
     */
    public void setDiamond(long diamond) {
        this.diamond = (int) diamond;
    }

    public long getExperience() {
        return experience;
    }

    public void setExperience(long experience) {
        this.experience = experience;
    }

    public long getTicket() {
        return ticket;
    }

    public String getTotal_ticket() {
        return total_ticket;
    }

    public String getFollowerCount() {
        return follower_count;
    }

    public String getFolloweeCount() {
        return followee_count;
    }

    public int getPicture_count() {
        return picture_count;
    }

    public boolean is_bot() {
        return is_bot;
    }

    /** "1" when the logged-in user follows this user. */
    public void setIsFollowed(String isFollowed) {
        this.is_followed = isFollowed;
    }

    public boolean isFollowed() {
        // Null or any other value, such as "0", gives false; calling equals on the literal means a
        // null field cannot throw.
        return "1".equals(is_followed);
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies every field as it stands; with only Strings and primitives, the
            // copy and the original share no mutable state.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached in practice because the class implements Cloneable; the wrapping spares
            // callers a checked exception.
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds this one JSON string, so CREATOR must read exactly one string to match.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<UserEntity> CREATOR = new Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), UserEntity.class);
        }

        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };
}
