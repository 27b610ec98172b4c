/*
 * Data model for one picture-list entry: the picture, its author, and whether the current user has
 * bought or liked it.
 */
package com.jt.iwala.picture.entity;

import com.jt.iwala.core.base.entity.BaseEntity2;
import com.jt.iwala.data.model_new.UserEntity;

import java.util.List;

public class PicListEntity extends BaseEntity2{
    public PicEntity picture;
    public boolean is_purchase;
    public boolean is_like;
    public UserEntity user;

    /**
     * Declared as an inner, non-static class, so an instance needs an enclosing PicListEntity;
     * PicDetailEntity reuses it for its picture field.
     */
    public class PicEntity extends BaseEntity2{
        public String id;
        public String picture_url;
        public String location;
        public String desc;
        public int lock_count;
        public int price;
        public int is_private;
        public String picture_type;
        public long created_at;
        public String user_id;
        public List<String> mention;
        public int lock_type;
        public List<String> like_user;
        public int comment_count;
        public int purchase_user_count;
        public List<String> purchase_list;
        public int view_count;
        public int like_count;

    }
}
