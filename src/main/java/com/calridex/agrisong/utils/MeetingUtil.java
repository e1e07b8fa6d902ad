/*
 * Reopens the meeting detail screen for a meeting id through two chained authorized GET requests:
 * first the meeting record, then the current user's profile. The profile fills the application's
 * self user info and decides whether this user published the meeting. MeetingDetailActivity is
 * started for a result only when both requests succeed, and a failure of either one shows a
 * network-failure toast and nothing else.
 */
package com.calridex.agrisong.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calridex.agrisong.MeetingDetailActivity;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.bean.UserInfo;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MeetingUtil {
    public static void backToMeetingDetail(int meetingID, final boolean micEnabled, final Activity ctx){
        final  String getMeetingUrl = Urlparams.API_URL + "meetings/"+meetingID;
        // One Authorization header, built from the token in MyApplication, serves both requests;
        // it wraps the token in braces after Bearer, so token abc gives Bearer{abc}.
        final MyHttpHeader header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) ctx.getApplication()).token + "}");
        ((MyApplication) ctx.getApplication()).getClient().get(ctx, getMeetingUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("back","backToMeeting"+new String(responseBody));
                Gson gson = new Gson();
                // detail is final so the nested user-info callback can read its id and
                // published_user_id.
                final MeetingDetail detail = gson.fromJson(new String(responseBody), MeetingDetail.class);
                //获取用户个人信息
                final String idUrl = Urlparams.API_URL + "user";
                ((MyApplication) ctx.getApplication()).getClient().get(ctx, idUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Gson gson = new Gson();
                        final UserInfo userInfo = gson.fromJson(new String(responseBody), UserInfo.class);
                        ((MyApplication) ctx.getApplication()).getSelfUserInfo().setUserPhone(userInfo.mobile);
                        ((MyApplication) ctx.getApplication()).getSelfUserInfo().setUserName(userInfo.nickname);
                        ((MyApplication) ctx.getApplication()).getSelfUserInfo().setID(userInfo.id + "");
                        // The stored ID is a string, so published_user_id is converted with
                        // Integer.toString before comparing; for example, user id 42 and
                        // published_user_id 42 both become "42", which marks the user as creator.
                        boolean isCreater = false;
                        //是否为创建者
                        if (((MyApplication) ctx.getApplication()).getSelfUserInfo().getID().equals(Integer.toString(detail.published_user_id))) {
                            isCreater = true;
                        }
                        ((MyApplication) ctx.getApplication()).getSelfUserInfo().setIsCreater(isCreater);


                        // Request code 500 comes back to the calling activity's onActivityResult.
                        // The extras pass the room number, the whole MeetingDetail, the mic
                        // setting and a back flag set to true.
                        ctx.startActivityForResult(new Intent(ctx, MeetingDetailActivity.class).putExtra("roomnum", detail.id).
                                putExtra("meeting", detail).putExtra("micEnabled", micEnabled).putExtra("back",true), 500);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(ctx.getApplicationContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ctx.getApplicationContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
