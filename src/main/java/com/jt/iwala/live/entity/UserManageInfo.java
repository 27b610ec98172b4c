/*
 * Entity that carries only a user id, on top of BaseEntity.
 */
package com.jt.iwala.live.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

public class UserManageInfo extends BaseEntity {

    public String uid;
}
