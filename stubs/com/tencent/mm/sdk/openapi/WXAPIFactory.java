// Stand-in for the WeChat SDK (com.tencent.mm.sdk; Maven Central serves only the later com.tencent.mm.opensdk package), a billing stand-in.
// There is no WeChat app here: a request is only recorded (sentRequests) and nothing is paid. The app has no
// IWXAPIEventHandler, so no answer reaches it; a top-up is credited only by the app's server.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** The API level of a WeChat that supports payment. */
    private static final int PAY_SUPPORTED_SDK_INT = 0x22000001;
    private static final List<BaseReq> SENT = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public int getWXAppSupportAPI() {
                return PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SENT.add(req);
                return true;
            }
        };
    }

    /** For tests: the requests sent to WeChat so far, oldest first. */
    public static List<BaseReq> sentRequests() {
        return SENT;
    }
}
