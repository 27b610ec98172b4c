// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

public enum TIMFriendRelationType {
    TIM_FRIEND_RELATION_TYPE_NONE, TIM_FRIEND_RELATION_TYPE_MY_UNI, TIM_FRIEND_RELATION_TYPE_OTHER_UNI,
    TIM_FRIEND_RELATION_TYPE_BOTH
}
