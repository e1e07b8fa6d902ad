// Stand-in for the Tencent iLive SDK's AV room: the microphone switch is a no-op that succeeds.
package com.tencent.ilivesdk.core.impl;

public class ILVBRoom {
    private static final ILVBRoom INSTANCE = new ILVBRoom();

    public static ILVBRoom getInstance() {
        return INSTANCE;
    }

    public int enableMic(boolean enable) {
        return 0;
    }
}
