/*
 * Holds the pay-order reply; pay_params is kept as one ampersand-joined string and is not split
 * into fields here.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * The pay-order reply: {"status":..., "pay_params":"appid=..&partnerid=..&prepayid=..&noncestr=..&timestamp=..&package=..&sign=.."}.
 */
public class PayOrderEntity extends BaseEntity {
    public String pay_params;

    public String getPayParams() {
        return pay_params;
    }
}
