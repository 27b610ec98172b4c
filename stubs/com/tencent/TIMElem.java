// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
