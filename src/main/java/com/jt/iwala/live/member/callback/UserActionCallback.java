/*
 * Receives taps on a user by identifier and on a seat; MemberHeadList also sends page numbers
 * through onSeatClick.
 */
package com.jt.iwala.live.member.callback;

public interface UserActionCallback {

    void onUserClick(String identifier);

    void onSeatClick(int seatPosition);

}
