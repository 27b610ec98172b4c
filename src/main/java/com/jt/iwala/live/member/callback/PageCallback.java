/*
 * Two notifications, one when a page is entered and one when it is exited.
 */
package com.jt.iwala.live.member.callback;

public interface PageCallback extends BaseCallback {
    void onPageEnter();

    void onPageExit();
}
