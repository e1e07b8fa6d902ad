/*
 * Initializes the live-video SDK with the app ID and account type, then builds a room
 * configuration that carries a message listener and hands it to the room manager. initApp must
 * therefore run before any room or login call that relies on these managers.
 */
package com.calridex.agrisong.presents;

import android.content.Context;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveRoomConfig;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import java.util.List;

/**
 * 初始业务模块
 */

public class InitBusinessHelper {

    // 腾讯云 iLive SDK 应用 ID（占位值）
    private static final int SDK_APP_ID = 0;
    // 腾讯云 iLive SDK 账号类型（占位值）
    private static final int ACCOUNT_TYPE = 0;

    /**
     * The private constructor stops instantiation, so the class is used only through the static
     * initApp.
     */
    private InitBusinessHelper(){}

    public static void initApp(Context context){

        //初始化小直播，获得配置对象
        ILiveSDK.getInstance().initSdk(context, SDK_APP_ID, ACCOUNT_TYPE);
        ILiveRoomConfig liveConfig = new ILiveRoomConfig();
        //设置消息回调
        liveConfig.messageListener(new TIMMessageListener()  {
            @Override
            public boolean onNewMessages(List<TIMMessage> msgs){
                return false;
            }
        }) ;



        //初始化小直播
        ILiveRoomManager.getInstance().init(liveConfig);


    }

}
