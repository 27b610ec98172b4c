/*
 * Holds one chat line for a live room: the sender's id and name, a level text that defaults to
 * "1", the message text and its category.
 */
package com.jt.iwala.live.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

public class AvChatEntity extends BaseEntity {

    public enum MSG_Category {
        MSG_TEXT,
        MSG_PRAISE,
        MSG_GIFT,
        MSG_SYSTEM,
        MSG_ENTER_LOW,
        MSG_ENTER_HIGH,
        MSG_FOLLOW,
        MSG_FOLLOW_MENTION ,
        MSG_SUPER
    }

    public String uid;
    public String user_name;
    public String level_desc = "1";
    public String msg_content;
    public MSG_Category msg_category;

}
