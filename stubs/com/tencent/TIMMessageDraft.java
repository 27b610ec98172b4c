// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessageDraft {
    private final List<TIMElem> elems = new ArrayList<>();
    private long timestamp = System.currentTimeMillis() / 1000;

    public void addElem(TIMElem elem) {
        elems.add(elem);
        timestamp = System.currentTimeMillis() / 1000;
    }

    public List<TIMElem> getElems() {
        return elems;
    }

    /** Seconds. */
    public long getTimestamp() {
        return timestamp;
    }
}
