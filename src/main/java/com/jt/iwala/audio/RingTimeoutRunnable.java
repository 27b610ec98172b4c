package com.jt.iwala.audio;

/** The call's heartbeat to the server (room report), every 30 s while talking. */
class RingTimeoutRunnable implements Runnable {
    private final AudioService service;

    RingTimeoutRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.requestRoomInfo();
        service.uiHandler.postDelayed(this, 30 * 1000);
    }
}
