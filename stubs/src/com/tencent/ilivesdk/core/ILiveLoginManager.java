// Stand-in for the Tencent iLive SDK's login manager: login and logout succeed locally.
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ilivesdk.ILiveCallBack;

/**
 * Posts to the main thread, sets or clears loginId for ILiveRoomManager and always reports
 * success; sig is ignored.
 */
public class ILiveLoginManager {
    private static final ILiveLoginManager INSTANCE = new ILiveLoginManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    String loginId;

    public static ILiveLoginManager getInstance() {
        return INSTANCE;
    }

    public void iLiveLogin(final String id, String sig, final ILiveCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginId = id;
                callBack.onSuccess(0);
            }
        });
    }

    public void iLiveLogout(final ILiveCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginId = null;
                callBack.onSuccess(0);
            }
        });
    }
}
