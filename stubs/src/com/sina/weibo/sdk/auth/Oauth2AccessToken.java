// Stand-in for the Sina Weibo SDK's access token, read from the authorisation Bundle.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Keeps only uid, token and expiry, without the SDK's refresh token; a missing expires_in leaves
 * the session invalid.
 */
public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private long expiresAt;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.uid = values.getString("uid", "");
        t.token = values.getString("access_token", "");
        String expiresIn = values.getString("expires_in");
        if (expiresIn != null) {
            t.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
        return t;
    }

    public boolean isSessionValid() {
        return !token.isEmpty() && System.currentTimeMillis() < expiresAt;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
