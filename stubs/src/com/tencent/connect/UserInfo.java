// Stand-in for the QQ connect SDK's user info request: answers the local identity's profile, no network.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches nothing: the nickname is built from the open id's last four characters, and the listener
 * always gets onComplete.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject info = new JSONObject();
        try {
            String id = token.getOpenId();
            info.put("nickname", "QQ用户" + id.substring(Math.max(0, id.length() - 4)));
            info.put("figureurl_qq_2", "");
            info.put("gender", "男");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(info);
            }
        });
    }
}
