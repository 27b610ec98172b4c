// Stand-in for the WeChat SDK (com.tencent.mm.sdk; Maven Central serves only the later com.tencent.mm.opensdk package), a billing stand-in.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
