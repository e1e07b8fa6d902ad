/*
 * Holds process-wide state. On start it restores the login token, account type, third-party ids
 * and user id from the "userinfo" preferences. It then initialises ImageLoader and the business
 * helpers, and logs in to iLive when a token and a user id are both present. It also owns the
 * single AsyncHttpClient the screens use for their requests.
 */
package com.calridex.agrisong.application;

import android.app.Application;
import android.content.Context;

import com.calridex.agrisong.bean.avsdk.UserInfo;
import com.calridex.agrisong.presents.InitBusinessHelper;
import com.calridex.agrisong.presents.LoginHelper;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance and getContext return null before the application is
     * created.
     */
    private static MyApplication instance;

    public String token = "";
    public int type;
    public String qq_openid = "";
    public String weibo_uid = "";
    public String weixin_unionid = "";
    public boolean loginSucc;

    private AsyncHttpClient client = new AsyncHttpClient();
    private UserInfo selfUserInfo = new UserInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        token = SharedPreferenceUtil.getFromCache(this, "userinfo", "token");
        String t = SharedPreferenceUtil.getFromCache(this, "userinfo", "type");
        // An empty cached type leaves type at its default of 0.
        if (!t.isEmpty()) {
            type = Integer.parseInt(t);
        }
        qq_openid = SharedPreferenceUtil.getFromCache(this, "userinfo", "qq_openid");
        weibo_uid = SharedPreferenceUtil.getFromCache(this, "userinfo", "weibo_uid");
        weixin_unionid = SharedPreferenceUtil.getFromCache(this, "userinfo", "weixin_unionid");
        selfUserInfo.setID(SharedPreferenceUtil.getFromCache(this, "userinfo", "userid"));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        InitBusinessHelper.initApp(this);
        // Login runs only when both values are non-empty; otherwise no login is attempted at
        // startup.
        if (!token.isEmpty() && !selfUserInfo.getID().isEmpty()) {
            LoginHelper.iLiveLogin(selfUserInfo.getID(), "");
        }
    }

    public AsyncHttpClient getClient() {
        return client;
    }

    public UserInfo getSelfUserInfo() {
        return selfUserInfo;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
