/*
 * One selectable price option; a price of 0 marks the free choice.
 */
package com.jt.iwala.picture.entity;

import com.jt.iwala.core.base.entity.BaseEntity2;

public class PicPriceEntity extends BaseEntity2{
    public int price;
    public String desc;
}
