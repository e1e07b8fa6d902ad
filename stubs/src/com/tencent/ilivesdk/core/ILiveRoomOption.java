// Stand-in for the Tencent iLive SDK's room options (fluent setters).
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;

/**
 * Only cameraId, autoCamera and the member and camera listeners are kept for ILiveRoomManager;
 * every other setter, roomDisconnectListener included, ignores its argument.
 */
public class ILiveRoomOption {
    final String hostId;
    int cameraId = 0;
    boolean autoCamera = true;
    ILiveMemStatusLisenter memberListener;
    ILiveCameraListener cameraListener;

    public interface onRoomDisconnectListener {
        void onRoomDisconnect(int errCode, String errMsg);
    }

    public ILiveRoomOption(String hostId) {
        this.hostId = hostId;
    }

    public ILiveRoomOption cameraId(int id) {
        cameraId = id;
        return this;
    }

    public ILiveRoomOption setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        memberListener = listener;
        return this;
    }

    public ILiveRoomOption roomDisconnectListener(onRoomDisconnectListener listener) {
        return this;
    }

    public ILiveRoomOption cameraListener(ILiveCameraListener listener) {
        cameraListener = listener;
        return this;
    }

    public ILiveRoomOption autoCamera(boolean auto) {
        autoCamera = auto;
        return this;
    }

    public ILiveRoomOption autoMic(boolean auto) {
        return this;
    }

    public ILiveRoomOption highAudioQuality(boolean high) {
        return this;
    }

    public ILiveRoomOption autoFocus(boolean auto) {
        return this;
    }

    public ILiveRoomOption videoMode(int mode) {
        return this;
    }

    public ILiveRoomOption controlRole(String role) {
        return this;
    }

    public ILiveRoomOption authBits(long bits) {
        return this;
    }

    public ILiveRoomOption videoRecvMode(int mode) {
        return this;
    }
}
