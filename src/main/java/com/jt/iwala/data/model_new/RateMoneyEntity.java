/*
 * Maps the ticket-to-money reply; money stays 0.0 when the key is absent.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * Reply to a ticket-to-money query: what the tickets are worth, in yuan.
 */
public class RateMoneyEntity extends BaseEntity {
    public double money;

    public double getMoney() {
        return money;
    }
}
