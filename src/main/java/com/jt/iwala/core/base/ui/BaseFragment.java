/*
 * Gives fragments the activities' request pattern: requests are built against the host activity,
 * and replies come to this fragment's empty callbacks, which subclasses override for each
 * requestCode.
 */
package com.jt.iwala.core.base.ui;

import android.support.v4.app.Fragment;

import com.f1llib.callback.RequestCallback;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;

/**
 * Base of the app's fragments: replies of newRequest() come to onRequestSuccess / onRequestFailed.
 */
public abstract class BaseFragment extends Fragment implements RequestCallback {

    /**
     * getActivity() is null while the fragment is detached, so requests are made while it is
     * attached.
     */
    protected HttpRequestBuilder newRequest() {
        return new HttpRequestBuilder(getActivity(), this);
    }

    @Override
    public void onRequestSuccess(int requestCode, String data) {
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
    }
}
