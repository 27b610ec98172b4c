/*
 * Carries an error reported for a live stream: the message text, a status string and a numeric
 * error code.
 */
package com.jt.iwala.live.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * 直播错误信息
 */
public class LiveErrorInfoEntity extends BaseEntity {

    public String error;
    public String status;
    public int errcode;
}
