// Stand-in for the QQ connect SDK: sign-in goes through a stand-in screen with one local identity; sharing reports success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state lives only here: setAccessToken turns expiresIn seconds into an absolute expiry,
 * and login ignores its listener, so the answer only arrives if the caller forwards
 * onActivityResult to onActivityResultData. shareToQQ always completes with an empty object.
 */
public class Tencent {
    static final int REQUEST_LOGIN = 3101;
    static final String KEY_RESPONSE = "response";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(Context context) {
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context.getApplicationContext());
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public QQToken getQQToken() {
        return new QQToken(openId);
    }

    // Opens the sign-in screen; its answer comes back through onActivityResultData.
    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(activity, QQLoginActivity.class), REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra(KEY_RESPONSE)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
