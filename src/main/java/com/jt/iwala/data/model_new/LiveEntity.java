/*
 * A Serializable pair of a host and a Room. Room keeps the reply's id and chat_id, and getChatId
 * exposes chat_id under a camelCase name.
 */
package com.jt.iwala.data.model_new;

import java.io.Serializable;

/**
 * A live room in a list: its host (user) and the room (id, chat_id = the room's IM group).
 */
public class LiveEntity implements Serializable {
    public UserEntity user;
    public Room room;

    public UserEntity getUser() {
        return user;
    }

    public Room getRoom() {
        return room;
    }

    public static class Room implements Serializable {
        /**
         * A String here, while LiveRoomInfo keeps the room id as an int, so copying it across
         * needs parsing.
         */
        public String id;
        public String chat_id;

        public String getId() {
            return id;
        }

        public String getChatId() {
            return chat_id;
        }
    }
}
