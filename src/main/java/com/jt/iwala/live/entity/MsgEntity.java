/*
 * Flat message record for the live room, covering sender, gift, like, member-count and duration
 * fields, which toJson turns into a JSON string through Gson's reflection over the fields.
 */
package com.jt.iwala.live.entity;

import com.google.gson.Gson;
import com.jt.iwala.core.base.entity.BaseBean;

public class MsgEntity extends BaseBean {

    public String uid;
    public String logo;
    public String desc;
    public String nickname;
    public String message;
    public String level;
    public String giftLogo;
    public String giftId;
    public String giftName;
    public int giftPrice;
    public int messageTypeKey;
    public String messageSenderIdKey;
    public boolean isFirstLike;
    public int cnt;
    public int maxCntMembers;
    public int likeCnt;
    public int likeIndex;
    public long liveDuration;
    public int ticket;
    public int animation_type = 0;
    public long timestamp;

    /**
     * A new Gson is built on each call; by default Gson leaves out null fields, while the int,
     * long and boolean fields always appear, e.g. animation_type as 0.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
