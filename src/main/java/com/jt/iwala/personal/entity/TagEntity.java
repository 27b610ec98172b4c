/*
 * Holds one personal tag's name in a single public field.
 */
package com.jt.iwala.personal.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

public class TagEntity extends BaseEntity {

	public String tag_name;
}
