/*
 * Bean pairing a sender's user name with the barage text to send.
 */
package com.jt.iwala.live.gift.enity;

import com.jt.iwala.core.base.entity.BaseBean;

/**
 * 发送弹幕相关信息
 */
public class BarageEntity extends BaseBean {

    public String user_name;
    public String barage_text;
}
