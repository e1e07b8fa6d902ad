// Stand-in for the Tencent AV SDK's video control: beauty settings are no-ops, camera switches complete at once.
package com.tencent.av.sdk;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ilivesdk.core.ILiveRoomManager;

/**
 * Beauty and whitening values are ignored, and switchCamera reports result 0 without touching a
 * camera.
 */
public class AVVideoCtrl {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class SwitchCameraCompleteCallback {
        public void onComplete(int cameraId, int result) {
        }
    }

    public int inputBeautyParam(float value) {
        return 0;
    }

    public int inputWhiteningParam(float value) {
        return 0;
    }

    public int switchCamera(final int cameraId, final SwitchCameraCompleteCallback callback) {
        ILiveRoomManager.getInstance().onCameraSwitched(cameraId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(cameraId, 0);
            }
        });
        return 0;
    }
}
