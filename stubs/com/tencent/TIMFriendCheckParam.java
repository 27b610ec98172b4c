// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

import java.util.List;

public class TIMFriendCheckParam {
    private List<String> identifiers;

    public void setIdentifiers(List<String> identifiers) {
        this.identifiers = identifiers;
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }
}
