/*
 * Only shows a fixed confirmation toast on the service's context; this class sends no request.
 */
package com.jt.iwala.audio;

import com.jt.iwala.core.utils.ToastUtils;

/** The report button's answer. */
class ReportRunnable implements Runnable {
    private final AudioService service;

    ReportRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ToastUtils.show(service, "举报成功");
    }
}
