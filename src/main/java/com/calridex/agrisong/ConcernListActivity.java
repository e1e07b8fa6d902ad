/*
 * Shows the users the signed-in user follows and lets them unfollow each one. The list is fetched
 * from the "userfriend" endpoint with an authorization header, both on open and on each
 * swipe-to-refresh. The inner adapter holds the list, which is replaced wholesale after each
 * response. A row's button opens a confirmation dialog, and confirming posts to the "savefriend"
 * endpoint; on success the list is fetched again.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.UserFriend;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConcernListActivity extends BaseActivity {
	private ImageButton ib_myconcern_back;// 返回
	private ListView concernlistview;
	private ConcernListAdapter concernListAdapter;
	private SwipeRefreshLayout refreshConcernList;
	/**
	 * Built once in onCreate from the token held at that moment and sent with every request from
	 * this screen.
	 */
	MyHttpHeader header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concern_list);
		ib_myconcern_back = (ImageButton) findViewById(R.id.ib_myconcern_back);
		concernlistview = (ListView) findViewById(R.id.concernlistview);
		refreshConcernList = (SwipeRefreshLayout) findViewById(R.id.refreshconcernlist);
		ib_myconcern_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConcernListActivity.this.finish();
			}
		});
		
		// The token is wrapped in literal braces; a token abc gives the value "Bearer{abc}".
		header = new MyHttpHeader("Authorization", "Bearer{"+((MyApplication) getApplication()).token+"}");
		concernListAdapter = new ConcernListAdapter();
		// The request is asynchronous, so the adapter is attached before any data arrives and
		// reports zero rows until the response sets its list.
		getDataFromServer();
		concernlistview.setAdapter(concernListAdapter);

		refreshConcernList.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.white);
		refreshConcernList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getDataFromServer();
			}
		});
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getDataFromServer() {
		String userFriendUrl = Urlparams.API_URL + "userfriend";
		AsyncHttpClient client = ((MyApplication) getApplication()).getClient();
		Header  headers[] = { header};
		client.get(ConcernListActivity.this, userFriendUrl, headers, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Gson gson = new Gson();
				Type listtype = new TypeToken<ArrayList<UserFriend>>() {}.getType();
				ArrayList<UserFriend> concernlist = gson.fromJson(new String(responseBody), listtype);// 接口返回的获取用户信息的json格式数据
				
				// The parsed response replaces the adapter's whole list, and notifyDataSetChanged
				// redraws the rows.
				concernListAdapter.setconcernList(concernlist);
				concernListAdapter.notifyDataSetChanged();
				// The success toast appears only when a swipe started the load; the first load and
				// the reload after unfollowing stay silent.
				if (refreshConcernList.isRefreshing()) {
					refreshConcernList.setRefreshing(false); 
					Toast.makeText(ConcernListActivity.this, "列表刷新成功", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failure always stops the refresh spinner, whichever path started the request.
				refreshConcernList.setRefreshing(false);
				Toast.makeText(ConcernListActivity.this, "列表获取失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void cancelConcernMethod(int userId){
		// For example, userId 42 gives API_URL + "savefriend/42/0", with the 0 as the last path
		// segment.
		String saveFriendUrl = Urlparams.API_URL + "savefriend/"+userId+"/"+0;
		AsyncHttpClient client = ((MyApplication) getApplication()).getClient();
		Header  headers[] = { header};
		RequestParams params = new RequestParams();
		client.post(ConcernListActivity.this,saveFriendUrl,headers, params, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Toast.makeText(ConcernListActivity.this, "成功取消关注", Toast.LENGTH_SHORT).show();
				// Reloads from the server instead of removing the row locally, so the list shows
				// what the server returns.
				getDataFromServer();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(ConcernListActivity.this, "操作异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	public class ConcernListAdapter extends BaseAdapter {
		/**
		 * Null until the first response arrives; getCount treats null as an empty list.
		 */
		private ArrayList<UserFriend> concernList;
	
		
		public ArrayList<UserFriend> getconcernList() {
			return concernList;
		}

		public void setconcernList(ArrayList<UserFriend> concernList) {
			this.concernList = concernList;
		}

		@Override
		public int getCount() {
			return concernList!= null ? concernList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// The row's data is read before the recycling branch, since both branches need it.
			final UserFriend concern = concernList.get(position);
			// A new row view is inflated and its child views looked up once, then cached in the
			// tag. A recycled view reuses the cached holder.
			if (convertView == null) {
				view=View.inflate(ConcernListActivity.this, R.layout.fans_or_concern, null);
				holder = new ViewHolder();
				holder.concern_head_image=(ImageView) view.findViewById(R.id.fans_head_image);
				holder.concern_name=(TextView) view.findViewById(R.id.fans_name);
				holder.concern_description=(TextView) view.findViewById(R.id.description);
				holder.cancel_or_concern=(TextView) view.findViewById(R.id.cancel_or_concern);
				view.setTag(holder);
			} else {
				view= convertView;
				holder=(ViewHolder) view.getTag();
			}
			// The options are rebuilt for each row; images are cached both in memory and on disc.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
			// A null or empty avatar clears the picture a recycled row may still show or load.
			if (concern.avatar != null && !"".equals(concern.avatar)) {
				ImageLoader.getInstance().displayImage(concern.avatar, holder.concern_head_image, options);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(holder.concern_head_image);
				holder.concern_head_image.setImageDrawable(null);
			}
			// The displayed name falls back from nickname to username to "ng" plus mobile
			// characters 7 to 10. For example, "13800001234" gives "ng1234"; this needs a mobile
			// of at least 11 characters.
			if (concern.nickname != null && !"".equals(concern.nickname)) {
				holder.concern_name.setText(concern.nickname);
			} else if (concern.username != null && !"".equals(concern.username)) {
				holder.concern_name.setText(concern.username);
			} else {
				holder.concern_name.setText("ng"+concern.mobile.substring(7, 11));
			}
			// An empty or null email shows placeholder text instead of an address.
			if (concern.email != null && !"".equals(concern.email)) {
				holder.concern_description.setText("邮箱地址："+concern.email);
			} else {
				holder.concern_description.setText("这个人很懒，什么都没有留下！");
			}
			
				// Every row gets the same button text, since each listed user is one being
				// followed.
				holder.cancel_or_concern.setText("取消关注");
			
			// Taken from the same list and position as concern. The click listener is reassigned
			// on every getView, so a recycled row unfollows its current user, not the one it first
			// showed.
			final UserFriend userFriend = concernListAdapter.getconcernList().get(position);
			holder.cancel_or_concern.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final DialogUtil dialog = new DialogUtil(ConcernListActivity.this);
					dialog.showDialog("取消关注", "您确定不再关注对方吗？", "确定", "取消", true);
					dialog.setPositiveListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The request uses the friend_id field, not a row index, to name the
							// user to unfollow.
							cancelConcernMethod(userFriend.friend_id);
						}
					});
				}
			});
			return view;
		}
		
		/**
		 * Caches one row's four child views so that scrolling avoids repeated findViewById
		 * lookups.
		 */
		class ViewHolder {
			public ImageView concern_head_image;
			public TextView concern_name;
			public TextView concern_description;
			public TextView cancel_or_concern;
		}
	   
	}
}
