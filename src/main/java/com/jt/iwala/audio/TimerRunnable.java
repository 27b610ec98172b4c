/*
 * Adds 1000 ms to the service's callDuration, shows it formatted in audioPriceText and reposts
 * itself after a second. The shown time is therefore the count of ticks, not a clock reading: for
 * example, 65 ticks show 65000 ms.
 */
package com.jt.iwala.audio;

import com.jt.iwala.core.utils.DateFormatter;

/** The call's duration, shown every second while talking. */
class TimerRunnable implements Runnable {
    private final AudioService service;

    TimerRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.callDuration += 1000;
        service.audioPriceText.setText(DateFormatter.formatDuration(service.callDuration));
        service.uiHandler.postDelayed(this, 1000);
    }
}
