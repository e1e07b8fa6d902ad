/*
 * Wraps iLive login and logout and mirrors each successful result in the application-wide
 * loginSucc flag, so other code can read the login state without asking the SDK.
 */
package com.calridex.agrisong.presents;

import android.util.Log;

import com.calridex.agrisong.application.MyApplication;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

/**
 * 登陆模块
 * 主要功能包含登陆
 */
public class LoginHelper {

    /**
     * Starts an asynchronous login with the user id and signature and returns at once; loginSucc
     * becomes true only later, in the success callback. On failure the flag keeps its previous
     * value, and only the module, error code and message are logged.
     */
    public static void iLiveLogin(String id, String sig) {
        ILiveLoginManager.getInstance().iLiveLogin(id, sig, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d("ILiveSDK", "Login onSuccess: ");
                //登录成功,保存登录状态标志
                MyApplication.getInstance().loginSucc = true;
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Log.d("ILiveSDK", module + "|login fail " + errCode + " " + errMsg);

            }
        });
    }

    /**
     * Logout success resets loginSucc; failures are only logged.
     */
    public void iLiveLogout() {
        ILiveLoginManager.getInstance().iLiveLogout(new ILiveCallBack() {
            @Override
            public void onSuccess(Object o) {
                Log.d("ILiveSDK", "Logout onSuccess: ");
                MyApplication.getInstance().loginSucc = false;
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Log.d("ILiveSDK", module + "|login fail " + errCode + " " + errMsg);
            }
        });
    }

}
