/*
 * Serializable holder for a third-party account, with public string fields; toString reports
 * user_key, openid and source and leaves out wbName and wbId.
 */
package com.jt.iwala.personal.login;

import com.jt.iwala.core.base.entity.BaseBean;

import java.io.Serializable;

public class ThirdUserAccount extends BaseBean implements Serializable {
	 
	private static final long serialVersionUID = 1748287779555308421L;
	 
	 
	 public String user_key;
	 public String openid;
	 public String source;
	 public String wbName;
	 public String wbId;

	@Override
	public String toString() {
		return "ThirdUserAccount{" +
				", user_key='" + user_key + '\'' +
				", openid='" + openid + '\'' +
				", source='" + source + '\'' +
				'}';
	}
}
