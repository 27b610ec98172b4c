/*
 * One page of withdrawals; total is kept as the server's string, and results stays null when the
 * reply has no results key.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

import java.util.List;

/**
 * One page of the withdrawal record: the total withdrawn (yuan) and the page's rows.
 */
public class WithDrawRecordEntity extends BaseEntity {
    public String total;
    public List<WithdrawRecordItemEntity> results;

    public String getTotal() {
        return total;
    }

    public List<WithdrawRecordItemEntity> getResults() {
        return results;
    }
}
