/*
 * Maps the withdrawal reply; desc is null when the server sends no reason.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * Reply to a withdrawal: the envelope, and on failure "desc" says why.
 */
public class WithdrawEntity extends BaseEntity {
    public String desc;

    public String getDesc() {
        return desc;
    }
}
