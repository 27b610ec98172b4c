/*
 * Empty interface extended by AvCallback, PageCallback, SeatCallback and StateCallback.
 */
package com.jt.iwala.live.member.callback;

public interface BaseCallback {
}
