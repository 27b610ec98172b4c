/*
 * Sends one heartbeat and then reposts itself on the service's UI handler, so once posted it
 * repeats every 30 seconds until it is removed from that handler.
 */
package com.jt.iwala.audio;

/** The call's heartbeat to the server (room report), every 30 s while talking. */
class HeartbeatRunnable implements Runnable {
    private final AudioService service;

    HeartbeatRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.requestHeartbeat();
        service.uiHandler.postDelayed(this, 30 * 1000);
    }
}
