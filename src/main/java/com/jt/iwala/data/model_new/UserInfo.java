/*
 * Holds the logged-in account. user starts as an empty UserEntity, so getUser() is non-null unless
 * a JSON null or setUser(null) replaces it. id_status defaults to 0, which marks a viewer.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * The logged-in account: the login reply {"status":..., "user":{...}, "sig":"..."} plus the role in
 * the current live room (id_status, 0 = viewer).
 */
public class UserInfo extends BaseEntity {
    private UserEntity user = new UserEntity();
    private String sig;
    private int id_status;

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public int getIdStatus() {
        return id_status;
    }

    public void setIdStatus(int idStatus) {
        this.id_status = idStatus;
    }
}
