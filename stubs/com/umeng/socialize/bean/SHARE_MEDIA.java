// Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves: a plain stand-in.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
