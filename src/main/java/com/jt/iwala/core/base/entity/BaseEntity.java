/*
 * Holds the server reply envelope's fields, filled in from JSON; a reply counts as successful only
 * when status is exactly "success".
 */
package com.jt.iwala.core.base.entity;

import java.io.Serializable;

/**
 * The reply envelope every entity carries: {"status":"success"|"failed", "errcode":n, "error":"..."}.
 */
public class BaseEntity implements Serializable {
    public String status;
    public int errcode;
    public String error;

    /**
     * The literal comes first, so a missing status returns false instead of throwing; "failed" and
     * any other text also count as failure.
     */
    public boolean isSucc() {
        return "success".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public int getErrCode() {
        return errcode;
    }

    public String getError() {
        return error;
    }
}
