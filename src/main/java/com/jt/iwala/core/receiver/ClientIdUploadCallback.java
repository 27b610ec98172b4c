/*
 * Handles the reply to the push client id upload by logging it under the JDPUSH tag: on success
 * the body is logged, on failure the message. Neither path retries or changes any state, and the
 * requestCode is not looked at.
 */
package com.jt.iwala.core.receiver;

import com.f1llib.callback.RequestCallback;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;

/** The answer to PushReceiver's client id upload: only logged, like PushIntentService's. */
class ClientIdUploadCallback implements RequestCallback {
    private final PushReceiver receiver;

    ClientIdUploadCallback(PushReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onRequestSuccess(int requestCode, String result) {
        Logger.e("JDPUSH", "upload result data is " + result);
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String message) {
        Logger.e("JDPUSH", "upload failed " + message);
    }
}
