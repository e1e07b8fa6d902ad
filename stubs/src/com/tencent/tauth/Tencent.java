// Stand-in for the QQ connect SDK: sign-in completes for one local identity derived on the device; sharing reports success.
package com.tencent.tauth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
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

    // Answers the login, then hands the activity an empty result, as the real sign-in screen would on closing.
    public int login(final Activity activity, String scope, final IUiListener listener) {
        String seed = context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", id);
            response.put("access_token", UUID.nameUUIDFromBytes(("token:" + id).getBytes()).toString());
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
                PendingIntent result = activity.createPendingResult(1, new Intent(),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                if (result != null) {
                    try {
                        result.send(Activity.RESULT_OK);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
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
        return false;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
