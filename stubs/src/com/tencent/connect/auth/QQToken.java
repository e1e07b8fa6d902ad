// Stand-in for the QQ connect SDK's session token.
package com.tencent.connect.auth;

public class QQToken {
    private final String openId;

    public QQToken(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
