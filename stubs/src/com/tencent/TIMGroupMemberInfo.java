// Stand-in for the Tencent IM SDK's group member record.
package com.tencent;

import java.util.Collections;
import java.util.Map;

public class TIMGroupMemberInfo {
    private final String user;

    public TIMGroupMemberInfo(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public String getNameCard() {
        return "";
    }

    public Map<String, byte[]> getCustomInfo() {
        return Collections.emptyMap();
    }
}
