/*
 * Shows the people returned by the friendlist endpoint and lets the user follow any of them.
 * onCreate builds the Authorization header from the application token, creates FansListAdapter,
 * starts getDataFromServer and attaches the adapter. A swipe on the SwipeRefreshLayout runs the
 * same fetch again. Each successful response replaces the adapter's whole list and redraws it. A
 * row's follow button asks for confirmation through DialogUtil and then calls concernMethod with
 * that row's user_id.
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FansListActivity extends BaseActivity {
    private ListView fanslistview;
    private ImageButton ib_myfans_back;
    private FansListAdapter fansListAdapter;
    private SwipeRefreshLayout refreshFansList;
    /**
     * Built once in onCreate and reused by both the list request and the follow request.
     */
    MyHttpHeader header;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_list);
        ib_myfans_back = (ImageButton) findViewById(R.id.ib_myfans_back);
        fanslistview = (ListView) findViewById(R.id.fanslistview);
        refreshFansList= (SwipeRefreshLayout) findViewById(R.id.refreshfanslist);
        ib_myfans_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String token = ((MyApplication)getApplication()).token;
        header = new MyHttpHeader("Authorization", "Bearer{" + token + "}");
        fansListAdapter = new FansListAdapter();
        //listview的adapter
        getDataFromServer();
        // The adapter is attached after the fetch is started. The response callback only runs
        // after onCreate returns, so the adapter is in place before it is filled.
        fanslistview.setAdapter(fansListAdapter);
        refreshFansList.setColorSchemeResources(android.R.color.holo_blue_light,android.R.color.white);
        refreshFansList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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

    /**
     * 从服务器获取数据
     */
    private void getDataFromServer() {
        String friendListUrl = Urlparams.API_URL + "friendlist";
        ((MyApplication) getApplication()).getClient().get(this, friendListUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                Type listtype = new TypeToken<ArrayList<UserFriend>>() {}.getType();
                // The parsed list replaces the adapter's list outright rather than being appended,
                // so a refresh never duplicates rows.
                ArrayList<UserFriend> fanslist = gson.fromJson(new String(responseBody), listtype);
                fansListAdapter.setFansList(fanslist);
                fansListAdapter.notifyDataSetChanged();
                // isRefreshing is true only for a swipe-triggered load, so the first load in
                // onCreate gets no success toast.
                if (refreshFansList.isRefreshing()) {
                    refreshFansList.setRefreshing(false); //停止刷新
                    Toast.makeText(FansListActivity.this, "列表刷新成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Stops the spinner whether the load came from a swipe or from onCreate, and
                // reports the failure either way.
                refreshFansList.setRefreshing(false);
                Toast.makeText(FansListActivity.this, "列表获取失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public class FansListAdapter extends BaseAdapter {
        private ArrayList<UserFriend> fansList;

        public ArrayList<UserFriend> getFansList() {
            return fansList;
        }

        public void setFansList(ArrayList<UserFriend> fansList) {
            this.fansList = fansList;
        }


        @Override
        public int getCount() {
            // A null list, before the first response arrives, counts as zero rows, so getView is
            // not called until data exists.
            return fansList != null ? fansList.size() : 0;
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
            // Safe only because getCount reports rows solely when fansList is non-null.
            final UserFriend fans = fansList.get(position);
            View view = null;
            FansListAdapter.ViewHolder holder = null;
            // A recycled row reuses its ViewHolder from the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                view = View.inflate(FansListActivity.this, R.layout.fans_or_concern, null);
                holder = new FansListAdapter.ViewHolder();
                holder.fans_head_image = (ImageView) view.findViewById(R.id.fans_head_image);
                holder.fans_name = (TextView) view.findViewById(R.id.fans_name);
                holder.fans_description = (TextView) view.findViewById(R.id.description);
                holder.cancel_or_concern = (TextView) view.findViewById(R.id.cancel_or_concern);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (FansListAdapter.ViewHolder) view.getTag();
            }
            // Images are cached in memory and on disk, so scrolling back to a row does not
            // download its avatar again.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();
            if (fans.avatar != null && !"".equals(fans.avatar))
                ImageLoader.getInstance().displayImage(fans.avatar, holder.fans_head_image, options);
            else {
                // A recycled row may still have a load pending for an earlier user. Cancelling it
                // and clearing the drawable stops an old avatar from appearing on a user who has
                // none.
                ImageLoader.getInstance().cancelDisplayTask(holder.fans_head_image);
                holder.fans_head_image.setImageDrawable(null);
            }
            // The name falls back from nickname to username to a label built from the mobile
            // number. For example, mobile 12345678901 yields ng8901, characters 7 to 10.
            if (fans.nickname != null && !"".equals(fans.nickname)) {
                holder.fans_name.setText(fans.nickname);
            } else if (fans.username != null && !"".equals(fans.username)) {
                holder.fans_name.setText(fans.username);
            } else holder.fans_name.setText("ng" + fans.mobile.substring(7, 11));
            if (fans.email != null && !"".equals(fans.email))
                holder.fans_description.setText("邮箱地址：" + fans.email);
            else holder.fans_description.setText("这个人很懒，什么都没有留下！");
            holder.cancel_or_concern.setText("关注TA");

            // The same element as fans, read back through the adapter's getter.
            final UserFriend userFriend = fansListAdapter.getFansList().get(position);
            holder.cancel_or_concern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on each click. The follow request is sent only from
                    // its positive button.
                    DialogUtil dialogUtil = new DialogUtil(FansListActivity.this);
                    dialogUtil.showDialog("关注操作", "您确定要关注TA吗？", "关注", "取消", true);
                    dialogUtil.setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            concernMethod(userFriend.user_id);
                        }
                    });
                }
            });
            return view;
        }

        class ViewHolder {
            public ImageView fans_head_image;
            public TextView fans_name;
            public TextView fans_description;
            public TextView cancel_or_concern;
        }
    }

    private void concernMethod(int userId) {
        // For example, user 42 gives the path savefriend/42/1 under API_URL, posted with empty
        // params.
        String saveFriendUrl = Urlparams.API_URL + "savefriend/"+userId+"/1";
        ((MyApplication) getApplication()).getClient().post(this, saveFriendUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any successful HTTP status counts as followed; the response body is not read.
                Toast.makeText(FansListActivity.this, "成功关注对方", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(FansListActivity.this, "操作异常，请稍后重试", Toast.LENGTH_SHORT).show();

            }
        });
    }
}
