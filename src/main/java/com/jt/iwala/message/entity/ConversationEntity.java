/*
 * Sorts newest first: compareTo swaps the arguments, so last times 200 and 100 order as 200, 100,
 * and unknown ones (0) go last.
 */
package com.jt.iwala.message.entity;

/**
 * One conversation of the list; the most recently active comes first.
 */
public abstract class ConversationEntity implements Comparable<ConversationEntity> {

    public abstract String getPeer();

    public abstract long getUnreadNum();

    /** Seconds; 0 while the last message is not known. */
    public abstract long getLastTime();

    @Override
    public int compareTo(ConversationEntity other) {
        return Long.compare(other.getLastTime(), getLastTime());
    }
}
