// Stands in for the f1llib library (com.f1llib), which can't be had: the result of a request.
package com.f1llib.callback;

import com.f1llib.requestdata.FProtocol;

public interface RequestCallback {

    void onRequestSuccess(int requestCode, String response);

    void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String message);
}
