// Stand-in for the Tencent iLive SDK entry point: initialises nothing and hands out the video control.
package com.tencent.ilivesdk;

import android.content.Context;

import com.tencent.av.sdk.AVVideoCtrl;

public class ILiveSDK {
    private static final ILiveSDK INSTANCE = new ILiveSDK();
    private final AVVideoCtrl videoCtrl = new AVVideoCtrl();

    public static ILiveSDK getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, int appId, int accountType) {
    }

    public AVVideoCtrl getAvVideoCtrl() {
        return videoCtrl;
    }
}
