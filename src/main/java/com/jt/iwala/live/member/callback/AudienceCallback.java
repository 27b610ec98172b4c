/*
 * Receives simulated audience events: a user joining, leaving or tipping, and the pending pool
 * running empty.
 */
package com.jt.iwala.live.member.callback;

import com.jt.iwala.data.model_new.UserEntity;

public interface AudienceCallback {

    void onUserJoin(UserEntity user);

    void onUserLeave(UserEntity user);

    void onUserTip(UserEntity user);

    void onQueueEmpty();

}
