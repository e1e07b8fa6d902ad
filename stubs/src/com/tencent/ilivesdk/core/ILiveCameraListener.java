// Stand-in for the Tencent iLive SDK's camera listener.
package com.tencent.ilivesdk.core;

public interface ILiveCameraListener {
    void onCameraEnable(int cameraId);

    void onCameraDisable(int cameraId);

    void onCameraPreviewChanged(int cameraId);
}
