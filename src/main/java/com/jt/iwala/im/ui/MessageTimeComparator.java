/*
 * Orders chat entities by their time, oldest first; equal times compare as equal.
 */
package com.jt.iwala.im.ui;

import com.jt.iwala.im.entity.IMChatEntity;

import java.util.Comparator;

/** Oldest first. */
class MessageTimeComparator implements Comparator<IMChatEntity> {

    MessageTimeComparator(IMActivity activity) {
    }

    @Override
    public int compare(IMChatEntity a, IMChatEntity b) {
        return Long.compare(a.getTime(), b.getTime());
    }
}
