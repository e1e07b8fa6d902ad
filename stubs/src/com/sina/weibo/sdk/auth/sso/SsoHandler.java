// Stand-in for the Sina Weibo SDK's sign-in: authorises one local identity derived on the device.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

/**
 * Completes without any Weibo login screen: the uid is a hash of package name and ANDROID_ID, and
 * authorizeCallBack ignores its result.
 */
public class SsoHandler {
    private final Activity activity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        String seed = activity.getPackageName() + ":"
                + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uid = String.valueOf(seed.hashCode() & 0x7fffffff);
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", UUID.nameUUIDFromBytes(("token:" + uid).getBytes()).toString());
        values.putString("expires_in", "7776000");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
