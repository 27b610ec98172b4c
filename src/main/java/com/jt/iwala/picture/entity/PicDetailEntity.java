/*
 * Data model for a picture's detail response: the picture itself plus its comments, each with
 * text, author, creation time, status and like count.
 */
package com.jt.iwala.picture.entity;

import com.jt.iwala.core.base.entity.BaseEntity2;
import com.jt.iwala.data.model_new.UserEntity;

import java.util.List;

public class PicDetailEntity extends BaseEntity2{

    public PicListEntity.PicEntity picture;

    public List<CommentEntity> data;

    public static class CommentEntity extends BaseEntity2{
        public String comment;

        public long created_at;

        public String picture_id;

        public String id;

        public int status;

        public UserEntity user;

        public int like_count;
    }

}
