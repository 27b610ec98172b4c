/*
 * Plain data holder for one gift, with public fields and matching getters. Serializable lets it be
 * stored in an Intent or Bundle.
 */
package com.jt.iwala.live.gift.enity;

import java.io.Serializable;

/**
 * A gift from the gift list: id, name, logo URL, price (diamonds), ticket (what the receiver earns),
 * animation_type (0 none, else the overlay animation kind), is_flower.
 */
public class GiftEntity implements Serializable {
    public String id;
    public String name;
    public String logo;
    public int price;
    public int ticket;
    /**
     * AvActivity copies this into the room message and compares it with ANIMATION_BIG to choose
     * the big overlay instead of the combo rows.
     */
    public int animation_type;
    public boolean is_flower;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public int getPrice() {
        return price;
    }

    public int getTicket() {
        return ticket;
    }

    public int getAnimation_type() {
        return animation_type;
    }

    public boolean is_flower() {
        return is_flower;
    }
}
