// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

public class TIMFriendCheckResult {
    private final String identifier;
    private final TIMFriendRelationType relationType;

    TIMFriendCheckResult(String identifier, TIMFriendRelationType relationType) {
        this.identifier = identifier;
        this.relationType = relationType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public TIMFriendRelationType getRelationType() {
        return relationType;
    }
}
