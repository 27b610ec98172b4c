// Stand-in for the WeChat SDK (com.tencent.mm.sdk; Maven Central serves only the later com.tencent.mm.opensdk package), a billing stand-in.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
