/*
 * Fragment that shows meetings fetched from the server in a ListView. onCreateView inflates the
 * layout, keeps the list reference, then starts an asynchronous GET, so the list stays empty until
 * the response arrives. On success the JSON body becomes MyMeeting objects through Gson. They are
 * wrapped in MyMeetingListAdapter, and an item click listener is built from the activity, that
 * adapter and the list. On failure a short toast is shown instead.
 */
package com.calridex.agrisong.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.calridex.agrisong.R;
import com.calridex.agrisong.adapter.MyMeetingItemClickListener;
import com.calridex.agrisong.adapter.MyMeetingListAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MyMeeting;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

public class MeetingFragment extends Fragment {
    private ListView lv_meeting_list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meeting, container, false);
        // Must be assigned before the request starts, because the response callback writes to
        // lv_meeting_list.
        lv_meeting_list = (ListView) v.findViewById(R.id.lv_meeting_list);
        getDataFromServer();
        return v;
    }

    private void getDataFromServer() {
        // Only page 1 is requested; nothing here loads further pages.
        String meetingsUrl = Urlparams.API_URL + "meetings?page=1";
        ((MyApplication) getActivity().getApplication()).getClient().get(meetingsUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // MyMeeting objects rather than generic maps.
                Type listType = new TypeToken<ArrayList<MyMeeting>>() {
                }.getType();
                ArrayList<MyMeeting> meetings = new Gson().fromJson(new String(responseBody), listType);
                MyMeetingListAdapter adapter = new MyMeetingListAdapter(getActivity(), meetings);
                lv_meeting_list.setAdapter(adapter);
                lv_meeting_list.setOnItemClickListener(new MyMeetingItemClickListener(getActivity(), adapter, lv_meeting_list));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getActivity(), "获取直播列表失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
