/*
 * Two public fields filled from the SMS reply, alongside whatever BaseBean carries.
 */
package com.jt.iwala.data.model;

import com.jt.iwala.core.base.entity.BaseBean;

/**
 * Reply to an SMS code request: the keys that go back to the server with the code.
 */
public class SMSEntity extends BaseBean {
    public String user_key;
    public String openId;
}
