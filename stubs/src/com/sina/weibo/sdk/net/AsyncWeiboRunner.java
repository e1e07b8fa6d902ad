// Stand-in for the Sina Weibo SDK's API runner: users/show.json answers the local identity's profile, no network.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes no HTTP request: only users/show.json succeeds, with a profile built from the uid
 * parameter, and any other URL gets a WeiboException.
 */
public class AsyncWeiboRunner {
    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(final String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
        final JSONObject user = new JSONObject();
        if (url.endsWith("users/show.json")) {
            String uid = params.values.get("uid");
            try {
                user.put("id", uid);
                user.put("screen_name", "微博用户" + uid);
                user.put("profile_image_url", "");
                user.put("gender", "m");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user.length() == 0) {
                    listener.onWeiboException(new WeiboException("unsupported: " + url));
                } else {
                    listener.onComplete(user.toString());
                }
            }
        });
    }
}
