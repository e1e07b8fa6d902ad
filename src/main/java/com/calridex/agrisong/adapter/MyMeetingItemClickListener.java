/*
 * Opens a tapped meeting from a list. The listener removes itself from the ListView on entry so
 * that further taps are ignored while it works. It puts itself back on each exit path it handles:
 * failed network, user or login checks, the already-in-meeting case, and the HTTP success and
 * failure callbacks. A user who is already in a meeting, per the cached userinfo flags, either
 * returns to that same meeting or gets a toast. Otherwise the meeting details are fetched, parsed
 * with Gson and passed to MeetingDetailActivity.
 */
package com.calridex.agrisong.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calridex.agrisong.MeetingDetailActivity;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.bean.MyMeeting;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.MeetingUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MyMeetingItemClickListener implements OnItemClickListener{
	private Activity ctx;
	private BaseAdapter adapter;
	private ListView lv;
	
	public MyMeetingItemClickListener(Activity ctx, BaseAdapter adapter, ListView lv){
		this.ctx = ctx;
		this.adapter = adapter;
		this.lv = lv;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's getItem must return a MyMeeting for the tapped position, or this cast
		// fails.
		final MyMeeting meetingItem = (MyMeeting) adapter.getItem(position);
		lv.setOnItemClickListener(null);
		
		// The token is wrapped in braces directly after "Bearer", with no space, exactly as built
		// here.
		MyHttpHeader tokenHeader = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication)ctx.getApplication()).token + "}");
		
		if (!Util.isNetworkAvailable(ctx)) {
			Toast.makeText(ctx, "未连接网络或网络较差", Toast.LENGTH_SHORT).show();
			lv.setOnItemClickListener(this);
			return;
		}
		if (!CheckUtil.checkUser(ctx)) {
			lv.setOnItemClickListener(this);
			return;
		}
		if(!((MyApplication)ctx.getApplication()).loginSucc){
			lv.setOnItemClickListener(this);
			return;
		}
		
		if(SharedPreferenceUtil.getFromCache(ctx, "userinfo", "inmeeting", false)){
			// The cached meeting id is a string, so the int id is converted before comparing.
			if(Integer.toString(meetingItem.id).equals(SharedPreferenceUtil.getFromCache(ctx, "userinfo", "meetingid"))){
				// The cached micenabled flag decides whether the meeting is rejoined as anchor.
				boolean isAnchor = SharedPreferenceUtil.getFromCache(ctx, "userinfo", "micenabled", false);
				MeetingUtil.backToMeetingDetail(meetingItem.id, isAnchor, ctx);
				
			}else{
				Toast.makeText(ctx, "仍在直播中，请先退出之前的直播", Toast.LENGTH_SHORT).show();
			}
			lv.setOnItemClickListener(this);
		}else{
		
			String strUrl = Urlparams.API_URL + "meetings/" + meetingItem.id; 
			AsyncHttpClient client = ((MyApplication)ctx.getApplication()).getClient();
		    client.get(ctx, strUrl, new Header[]{tokenHeader}, null, new AsyncHttpResponseHandler() {
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] response) {                

		        	// Decodes the body with the platform default charset before JSON parsing.
		        	String strBack = new String(response);
		        	
		        	Gson gson = new Gson();
		        	MeetingDetail detailItem = gson.fromJson(strBack, MeetingDetail.class);
		        	
		        	boolean createSelf;
    		        // Marks the user as creator when the meeting's publisher id, as a string,
    		        // equals the user's own ID.
    		        if (Integer.toString(detailItem.published_user_id).equals(((MyApplication)ctx.getApplication()).getSelfUserInfo().getID())) {
    		            createSelf = true;
    		        } else {
    		            createSelf = false;
    		        }
    		        ((MyApplication)ctx.getApplication()).getSelfUserInfo().setIsCreater(createSelf);
    		        
    		        // Request code 500 lets the calling Activity recognise this result in
    		        // onActivityResult.
    		        ctx.startActivityForResult(new Intent(ctx, MeetingDetailActivity.class)
		            .putExtra("roomnum", meetingItem.id)
		            .putExtra("meeting", detailItem), 500);
		           
		            lv.setOnItemClickListener(MyMeetingItemClickListener.this);
		            
		        }
		        
		        @Override
		        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		            lv.setOnItemClickListener(MyMeetingItemClickListener.this);
		        }
		    });
		}
	}
	
}
