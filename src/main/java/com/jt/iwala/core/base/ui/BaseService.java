/*
 * Lets a service send HTTP requests with itself as both context and callback, so replies arrive in
 * onRequestSuccess or onRequestFailed, which do nothing until a subclass overrides them.
 */
package com.jt.iwala.core.base.ui;

import android.app.Service;

import com.f1llib.callback.RequestCallback;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;

/**
 * Base of the app's services: replies of newRequest() come to onRequestSuccess / onRequestFailed.
 */
public abstract class BaseService extends Service implements RequestCallback {

    protected HttpRequestBuilder newRequest() {
        return new HttpRequestBuilder(this, this);
    }

    @Override
    public void onRequestSuccess(int requestCode, String data) {
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
    }
}
