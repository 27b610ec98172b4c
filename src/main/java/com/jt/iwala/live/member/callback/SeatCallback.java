/*
 * Reports seat users joining, updating or leaving as arrays of identifiers, and sets a seat's
 * user, video flag and duration, and the microphone state.
 */
package com.jt.iwala.live.member.callback;

import com.jt.iwala.data.model_new.LiveEntity;

public interface SeatCallback extends BaseCallback {

    void onUsersJoined(String[] identifiers);

    void onUsersUpdated(String[] identifiers);

    void onUsersLeft(String[] identifiers);

    void setSeatUser(int seatPosition, boolean openVideo, LiveEntity liveEntity, int duration);

    void setMicState(int micState, boolean available);

}
