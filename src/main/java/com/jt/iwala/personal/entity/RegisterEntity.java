/*
 * Registration response bean: data holds a birth date, a phone and head images, each with a gender
 * and a picture URL.
 */
package com.jt.iwala.personal.entity;

import com.jt.iwala.core.base.entity.BaseBean;
import com.jt.iwala.core.base.entity.BaseEntity;

import java.util.List;

public class RegisterEntity extends BaseBean
{
	public Entity data;
	
	
	public class Entity extends BaseEntity 
	{
		public String birth_date;
		public String phone;
		public List<HeadImageEntity> pictures;
	}
	
	public class HeadImageEntity extends BaseEntity 
	{
		public int gender;
		public String picture_url;
	}		
}
