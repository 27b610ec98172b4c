/*
 * Two notifications, one for start and one for stop.
 */
package com.jt.iwala.live.member.callback;

public interface StateCallback extends BaseCallback {
    void onStart();

    void onStop();
}
