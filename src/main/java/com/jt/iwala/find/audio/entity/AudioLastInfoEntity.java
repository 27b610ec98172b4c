/*
 * Holds whether the user's voice room is open and, in data, that room's details: listen URL, base
 * and current price, and totals for time, amount, rate and income.
 */
package com.jt.iwala.find.audio.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

public class AudioLastInfoEntity extends BaseEntity {

    public boolean is_open;
    public AudioOrderInfoEntity data;

    public class AudioOrderInfoEntity extends BaseEntity{

        public String id;
        public String room_id;
        public String user_id;
        public String listen_url;
        public int price;
        public int now_price;
        public int update_time;
        public String total_time;
        public int total_amount;
        public int total_rate;
        public int total_income;
    }

}
