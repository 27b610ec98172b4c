// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

public enum TIMConversationType {
    Invalid, C2C, Group, System
}
