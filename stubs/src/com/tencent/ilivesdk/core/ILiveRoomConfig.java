// Stand-in for the Tencent iLive SDK's room configuration.
package com.tencent.ilivesdk.core;

import com.tencent.TIMMessageListener;

public class ILiveRoomConfig {
    public ILiveRoomConfig messageListener(TIMMessageListener listener) {
        return this;
    }
}
