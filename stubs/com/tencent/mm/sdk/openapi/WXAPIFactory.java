// Stand-in for the WeChat SDK (com.tencent.mm.sdk; Maven Central serves only the later com.tencent.mm.opensdk package), a billing stand-in.
// There is no WeChat app here: a request is only recorded (sentRequests) and nothing is paid, unless a test pays it
// (pay). The app has no IWXAPIEventHandler, so no answer reaches the app: as with the real WeChat Pay, the payment
// is told to the merchant's server (its notify address, setPayNotifyListener), which credits the order.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** The API level of a WeChat that supports payment. */
    private static final int PAY_SUPPORTED_SDK_INT = 0x22000001;
    private static final List<BaseReq> SENT = new ArrayList<>();
    private static PayNotifyListener payNotifyListener;

    /** The merchant server's notify address: told of each paid order. */
    public interface PayNotifyListener {
        void onPaid(PayReq paid);
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public int getWXAppSupportAPI() {
                // Fixed, as if a WeChat with payment were installed; the SDK gives 0 when WeChat
                // is absent.
                return PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Always true: the request's fields are not checked, while the SDK refuses a
                // request whose arguments fail its check.
                SENT.add(req);
                return true;
            }
        };
    }

    /** For tests: the requests sent to WeChat so far, oldest first. */
    public static List<BaseReq> sentRequests() {
        return SENT;
    }

    /** Where WeChat Pay tells the merchant's server of a payment (the server stand-in registers itself). */
    public static void setPayNotifyListener(PayNotifyListener listener) {
        payNotifyListener = listener;
    }

    /** For tests only: the user pays a request that the app sent; WeChat Pay tells the merchant's server. */
    public static void pay(PayReq request) {
        if (!SENT.contains(request)) {
            throw new IllegalArgumentException("not sent to WeChat: " + request.prepayId);
        }
        if (payNotifyListener != null) {
            payNotifyListener.onPaid(request);
        }
    }
}
