package com.jt.iwala.core.base.entity;

/**
 * Base of the picture entities; same envelope as BaseEntity.
 */
public class BaseEntity2 extends BaseEntity {
}
