/*
 * Lists the meetings the user has published. It sends the stored token to the "published_meetings"
 * endpoint and parses the reply into MyMeeting objects. It then installs a MyMeetingListAdapter on
 * the list, together with a MyMeetingItemClickListener that receives the activity, the adapter and
 * the list view. A failed request only shows a toast and leaves the list empty.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.MyMeetingItemClickListener;
import com.calridex.agrisong.adapter.MyMeetingListAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MyMeeting;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

public class MyMeetingActivity extends BaseActivity {
    /**
     * Kept as a field because the response callback installs the adapter and click listener on it
     * later.
     */
    private ListView lv_mymeeting_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymeeting);
        findViewById(R.id.bt_mymeeting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv_mymeeting_list = (ListView) findViewById(R.id.lv_mymeeting_list);
        // The same Authorization format as MineInfoActivity: the token wrapped in "Bearer{" and
        // "}".
        MyHttpHeader header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
        ((MyApplication) getApplication()).getClient().get(this, Urlparams.API_URL + "published_meetings",
                new Header[]{header}, null, new AsyncHttpResponseHandler() {
            // The handler is created on the main thread, and android-async-http posts its
            // callbacks back to that thread, which is why views are touched directly here.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The TypeToken subclass keeps the generic element type, which Gson needs to build
                // MyMeeting instances instead of generic maps.
                Type listType = new TypeToken<ArrayList<MyMeeting>>() {
                }.getType();
                ArrayList<MyMeeting> meetings = new Gson().fromJson(new String(responseBody), listType);
                MyMeetingListAdapter adapter = new MyMeetingListAdapter(MyMeetingActivity.this, meetings);
                lv_mymeeting_list.setAdapter(adapter);
                lv_mymeeting_list.setOnItemClickListener(new MyMeetingItemClickListener(MyMeetingActivity.this, adapter, lv_mymeeting_list));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MyMeetingActivity.this, "获取我的直播失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
