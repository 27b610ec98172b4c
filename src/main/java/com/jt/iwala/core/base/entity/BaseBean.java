/*
 * Adds message_code to the reply envelope, so a refused SMS reply can say which input it is about.
 */
package com.jt.iwala.core.base.entity;

/**
 * Base of the beans that travel as a whole reply or are kept as JSON; same envelope as BaseEntity.
 */
public class BaseBean extends BaseEntity {
    /** Which field a refused SMS step concerns: 1 phone, 2 code, 3 other. */
    public int message_code;

    public int getMessage_code() {
        return message_code;
    }
}
