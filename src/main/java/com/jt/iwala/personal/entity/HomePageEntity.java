/*
 * Data holder for a user's home page: the user, their audio profile, pictures, follow flag, audio
 * status and personal tags. The fields use snake_case names, so any name-based mapping depends on
 * these exact spellings.
 */
package com.jt.iwala.personal.entity;

import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.picture.entity.PicListEntity;

import java.util.ArrayList;
import java.util.List;

public class HomePageEntity extends BaseEntity{
    
    public UserEntity user;
    public AudioPersonEntity audio;
    
    public List<PicListEntity> picture;
    
    public int is_followed;
    
    public int audio_status;
    
    public ArrayList<String> personal_tags;
    
    
    /**
     * This is a non-static inner class, so every instance is bound to an enclosing HomePageEntity.
     */
    public class AudioPersonEntity extends BaseEntity{
        
        public String room_id;
        public String id;
        public String user_id;
        
        public int total_time;
        public int total_amount;
        public int total_income;
        public int total_rate;
        public int update_time;
        
        public int now_price;
        
        public String url_duration;
        public String listen_url;
    }
}
