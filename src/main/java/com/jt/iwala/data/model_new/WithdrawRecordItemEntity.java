/*
 * One withdrawal row; money and status are kept as server text, and withdraw_time counts seconds,
 * so it must be multiplied by 1000 for a Date.
 */
package com.jt.iwala.data.model_new;

import java.io.Serializable;

/**
 * One withdrawal: amount (yuan), status text and time (seconds).
 */
public class WithdrawRecordItemEntity implements Serializable {
    public String money;
    public String status;
    public long withdraw_time;

    public String getMoney() {
        return money;
    }

    public String getStatus() {
        return status;
    }

    public long getWithdraw_time() {
        return withdraw_time;
    }
}
