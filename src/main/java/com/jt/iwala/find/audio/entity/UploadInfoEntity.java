/*
 * Holds upload parameters from the server: file name, bucket, signature and target path.
 */
package com.jt.iwala.find.audio.entity;

import com.jt.iwala.core.base.entity.BaseEntity;

public class UploadInfoEntity extends BaseEntity {

	public String filename;
	public String bucket;
	public String sign;
	public String cospath;
}
