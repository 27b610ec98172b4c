/*
 * Sign-in reward response: records for today, super and tomorrow, each giving experience, gold, a
 * signed flag and the streak length.
 */
package com.jt.iwala.personal.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

public class SignInEntity extends BaseEntity
{

	public OneDayEntity data;
	public OneDayEntity super_data;
	public OneDayEntity tomorrow_data;
	public OneDayEntity error_code;

	public class OneDayEntity extends BaseEntity
	{
		public int experience;
		public int gold;
		public boolean is_sign_in;
		public int continuous_date;
		public int error_code;
	}
}
