/*
 * Holds a user record with an integer audio_status, extending BaseEntity.
 */
package com.jt.iwala.home.entity;

import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.data.model_new.UserEntity;

public class HomeUserEntity extends BaseEntity{
    public int audio_status;
    public UserEntity user;
}
