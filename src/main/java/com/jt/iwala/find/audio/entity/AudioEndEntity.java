/*
 * Holds the result of a finished voice chat: duration, total spend, price, experience values and
 * an id.
 */
package com.jt.iwala.find.audio.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * 语音聊天结束信息
 */
public class AudioEndEntity extends BaseEntity{

    public int seconds; // 聊天时长
    public int spend; // 消费总价
    public int join_exp;
    public int price;
    public String new_id;
    public int user_exp;
    public int spend_exp;

}
