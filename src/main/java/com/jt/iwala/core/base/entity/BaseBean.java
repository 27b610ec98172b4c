package com.jt.iwala.core.base.entity;

/**
 * Base of the beans that travel as a whole reply or are kept as JSON; same envelope as BaseEntity.
 */
public class BaseBean extends BaseEntity {
}
