/*
 * Describes one entry of the audio list: the user, their audio room and user room, personal tags,
 * private pictures with prices, and a timestamp.
 */
package com.jt.iwala.find.audio.entity;

import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;

import java.util.List;

public class AudioOrderEntity extends BaseEntity{

    public UserEntity user;
    public AudioRoom audioroom;
    public UserRoom userroom;
    public List<String> personal_tags;
    /**
     * Each private picture carries its own price alongside its URL.
     */
    public List<PicSimpleEntity> private_picture;
    public long time_stamp;

    public static class PicSimpleEntity extends BaseEntity{
        public int price;
        public String picture_url;

        /**
         * Serializes the picture through ResponseParser, so logging it or using it as a string
         * yields its JSON form rather than an object reference.
         */
        @Override
        public String toString() {
            return ResponseParser.toJson(this);
        }
    }

    public static class AudioRoom {
        public String user_id;
        public String end_time;
        public String join_id;
        public int status;
        public String id;
        public int spend;
        public String listen_url;
        public String open_time;
        public String start_time;
        public int now_price;
    }

    public static class UserRoom extends BaseEntity{
        public String id;
        public String user_id;
        public String listen_url;
        public int now_price;
        public String update_time;
        public float total_rate;
        public int total_income;
        public int total_amount;
        public int url_duration;
        public int total_time; // 总通话时长
    }
}
