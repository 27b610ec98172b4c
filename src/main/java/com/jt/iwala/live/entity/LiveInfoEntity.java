/*
 * Bean holding one system announcement string for a live room.
 */
package com.jt.iwala.live.entity;

import com.jt.iwala.core.base.entity.BaseBean;

/**
 * 直播通告实体类
 */
public class LiveInfoEntity extends BaseBean {

    public String sys_info;
}
