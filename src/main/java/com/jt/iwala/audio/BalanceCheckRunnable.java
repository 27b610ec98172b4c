/*
 * Sends one settle request and then reposts itself on the service's UI handler, so once posted it
 * repeats every 60 seconds until it is removed from that handler.
 */
package com.jt.iwala.audio;

/** The paying side's minute charge (room settle), every 60 s while talking. */
class BalanceCheckRunnable implements Runnable {
    private final AudioService service;

    BalanceCheckRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.requestSettle();
        service.uiHandler.postDelayed(this, 60 * 1000);
    }
}
