// Stand-in for the Tencent iLive SDK's room manager: creating, joining and quitting rooms succeed locally.
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMGroupManager;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.view.AVRootView;

/**
 * Room calls post to the main thread and return 0 at once. Entry reads loginId from
 * ILiveLoginManager, which is null without a prior login, calls TIMGroupManager.join, then calls
 * onSuccess before the camera and member callbacks.
 */
public class ILiveRoomManager {
    private static final ILiveRoomManager INSTANCE = new ILiveRoomManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ILiveRoomOption option;
    private String roomId;
    private String selfId;
    private int curCameraId = -1;

    public static ILiveRoomManager getInstance() {
        return INSTANCE;
    }

    public int init(ILiveRoomConfig config) {
        return 0;
    }

    public void initAvRootView(AVRootView view) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isEnterRoom() {
        return roomId != null;
    }

    public int createRoom(int roomId, ILiveRoomOption option, ILiveCallBack callBack) {
        return enterRoom(roomId, option, callBack);
    }

    public int joinRoom(int roomId, ILiveRoomOption option, ILiveCallBack callBack) {
        return enterRoom(roomId, option, callBack);
    }

    private int enterRoom(final int id, final ILiveRoomOption opt, final ILiveCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                option = opt;
                roomId = String.valueOf(id);
                selfId = ILiveLoginManager.getInstance().loginId;
                // With autoCamera off this stays -1, so no onCameraEnable callback fires.
                curCameraId = opt.autoCamera ? opt.cameraId : -1;
                TIMGroupManager.getInstance().join(roomId, selfId);
                callBack.onSuccess(0);
                if (curCameraId != -1 && opt.cameraListener != null) {
                    opt.cameraListener.onCameraEnable(curCameraId);
                }
                if (opt.memberListener != null) {
                    opt.memberListener.onEndpointsUpdateInfo(1, new String[]{selfId});
                }
            }
        });
        return 0;
    }

    public int quitRoom(final ILiveCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (roomId != null) {
                    TIMGroupManager.getInstance().quit(roomId, selfId);
                }
                option = null;
                roomId = null;
                curCameraId = -1;
                callBack.onSuccess(0);
            }
        });
        return 0;
    }

    public int getCurCameraId() {
        return curCameraId;
    }

    public void onCameraSwitched(int cameraId) {
        curCameraId = cameraId;
        if (option != null && option.cameraListener != null) {
            option.cameraListener.onCameraPreviewChanged(cameraId);
        }
    }
}
