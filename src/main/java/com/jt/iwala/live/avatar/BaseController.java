/*
 * Common base for controllers that free their resources in release.
 */
package com.jt.iwala.live.avatar;

public abstract class BaseController {

    public abstract void release();
}
