package com.jt.iwala.core.base.entity;

import java.io.Serializable;

/**
 * Base of the picture entities. It carries no reply envelope: a picture comment has an int status of its own.
 */
public class BaseEntity2 implements Serializable {
}
