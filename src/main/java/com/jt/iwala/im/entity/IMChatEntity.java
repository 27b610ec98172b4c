/*
 * Holds one displayable chat row: a single element of an IM message, plus the message it came
 * from, its time, conversation type, status, whether the current user sent it, and the user shown
 * beside it. IMActivity.appendMessage builds one row per non-null element, so a message with
 * several elements yields several rows that share the same message and time.
 */
package com.jt.iwala.im.entity;

import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.live.gift.enity.GiftEntity;
import com.tencent.TIMConversationType;
import com.tencent.TIMElem;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;

public class IMChatEntity {

    /**
     * IMActivity sets this to the current user for messages sent by that user, and to the chat
     * peer for all other messages.
     */
    public UserEntity userEntity;

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
    }

    /** 消息时间 */
    public long time;
    public TIMConversationType type;
    public boolean isSelf;
    public TIMMessageStatus status;
    public TIMMessage message;
    /**
     * Unlike the other fields, this is private, so it is reached only through getElem and setElem.
     */
    private TIMElem elem;

    /** 消息类型  */
    public int imType = 0;
    public GiftEntity giftEntity;

    public TIMConversationType getType() {
        return type;
    }

    public void setType(TIMConversationType type) {
        this.type = type;
    }

    /**
     * appendMessage fills this from the message timestamp, so every row cut from one message
     * carries the same value.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public TIMMessageStatus getStatus() {
        return status;
    }

    public void setStatus(TIMMessageStatus status) {
        this.status = status;
    }

    public TIMMessage getMessage() {
        return message;
    }

    public void setMessage(TIMMessage message) {
        this.message = message;
    }

    public TIMElem getElem() {
        return elem;
    }

    public void setElem(TIMElem elem) {
        this.elem = elem;
    }

    public enum ChatType {
        TEXT, GIFT, FLOWER;
    }

    public ChatType chatType;


}
