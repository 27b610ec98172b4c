/*
 * Maps the sig-refresh reply; sig stays null when the reply carries none.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * The renewed IM user sig: {"status":..., "sig":"..."} (reply of /user/sig).
 */
public class SigRefresh extends BaseEntity {
    public String sig;

    public String getSig() {
        return sig;
    }
}
