// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

public class TIMAddFriendRequest {
    private String identifier;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
