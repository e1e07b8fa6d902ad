// Stand-in for the Tencent iLive SDK's room member status listener.
package com.tencent.ilivesdk;

public interface ILiveMemStatusLisenter {
    boolean onEndpointsUpdateInfo(int eventid, String[] ids);
}
