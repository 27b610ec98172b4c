/*
 * Pairs a user with the ticket count that user contributed to a room, behind plain getters and
 * setters; the count starts at 0 and the user at null until set.
 */
package com.jt.iwala.live.entity;

import com.jt.iwala.core.base.entity.BaseBean;
import com.jt.iwala.data.model_new.UserEntity;

public class RoomContributeEntity extends BaseBean {

    private int room_contribute_ticket;
    private UserEntity user;

    public int getRoom_contribute_ticket() {
        return room_contribute_ticket;
    }

    public void setRoom_contribute_ticket(int room_contribute_ticket) {
        this.room_contribute_ticket = room_contribute_ticket;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }
}
