/*
 * Shows one moment from the neighbor feed, with its text, author, images, replies and like state,
 * and lets the user reply to it or toggle a like. The intent supplies a moment id and a moment
 * object; the object fills the distance, date and starting like state. Each onStart fetches the
 * moment's detail from the server to fill the rest. The fetch also builds the Authorization header
 * that the reply and like requests reuse. A posted reply triggers a fresh fetch, while a like
 * toggle only adjusts the shown count and icon locally when the server answers errcode "0".
 */
package com.calridex.agrisong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.NeighborContent;
import com.calridex.agrisong.bean.NeighborDetail;
import com.calridex.agrisong.fragment.NeighborActivity;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.CartProductsListView;
import com.calridex.agrisong.view.ProductsGridView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * neighbor中评论详情界面
 */
public class NeighborCommentActivity extends BaseActivity {

    /**
     * Read from the "momentid" extra, defaulting to 0 when absent; every request URL in this class
     * is built from it.
     */
    private int momentId;
    /**
     * Only the distance, date and liked flag are taken from this object; content, counts, images
     * and replies come from the server detail instead.
     */
    private NeighborContent moment;// intent传来的moment对象
    private TextView tv_neighborcomment_username;
    private TextView tv_neighborcomment_content;
    private TextView tv_neighborcomment_date;
    private TextView tv_neighborcomment_location;
    private ImageView iv_neighborcomment_usericon;// 用户头像
    private ProductsGridView gv_neighborcomment_imgs;// 图片
    private CartProductsListView lv_neighborcomment_commentdetail;// 每个人的评论详情
    private TextView tv_neighborcomment_comments;// 评论数
    private RelativeLayout rl_neighborcomment_upvote;// 点赞布局
    private TextView tv_neighborcomment_upvote;// 赞数
    private ImageView iv_neighborcomment_upvote;// 是否已赞图片
    private UpVoteSingleListener listener;// 点赞监听事件
    private ScrollView sv_neighborcomment_content;
    private RelativeLayout rl_neighborcomment_send;
    private TextView tv_neighborcomment_loading;// 正在加载中
    private EditText et_neighborcomment_comment;// 编辑评论
    private ImageView iv_neighborcomment_send;// 评论发送按钮
    /**
     * Built anew in getDataFromServer and reused by postComment and the like listener. onStart
     * runs a fetch before the user can click anything, so it is set by the time those requests go
     * out.
     */
    private MyHttpHeader header;
    /**
     * Starts from moment.liked and flips only inside parseUpvote after a successful response. It
     * decides whether a like click sends POST (like) or DELETE (unlike).
     */
    private boolean hasLiked = false;// 是否已点赞
    /**
     * Replaced by each successful detail fetch; its replies list backs the comment adapter.
     */
    private NeighborDetail detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neighborcomment);
        momentId = getIntent().getIntExtra("momentid", 0);
        moment = (NeighborContent) getIntent().getSerializableExtra("moment");
        // The intent must carry a "moment" extra, because its fields are read here and in
        // findViews without a check.
        hasLiked = moment.liked;
        Log.e("hasliked", "onCreate " + hasLiked);
        // 点赞监听
        listener = new UpVoteSingleListener();
        findViews();
    }

    private void findViews() {
        tv_neighborcomment_username = (TextView) this
                .findViewById(R.id.tv_neighborcomment_username);
        tv_neighborcomment_content = (TextView) this
                .findViewById(R.id.tv_neighborcomment_content);
        tv_neighborcomment_date = (TextView) this
                .findViewById(R.id.tv_neighborcomment_date);
        tv_neighborcomment_location = (TextView) this
                .findViewById(R.id.tv_neighborcomment_location);
        iv_neighborcomment_usericon = (ImageView) this
                .findViewById(R.id.iv_neighborcomment_usericon);
        gv_neighborcomment_imgs = (ProductsGridView) this
                .findViewById(R.id.gv_neighborcomment_imgs);
        lv_neighborcomment_commentdetail = (CartProductsListView) this
                .findViewById(R.id.lv_neighborcomment_commentdetail);
        tv_neighborcomment_comments = (TextView) this
                .findViewById(R.id.tv_neighborcomment_comments);
        rl_neighborcomment_upvote = (RelativeLayout) this
                .findViewById(R.id.rl_neighborcomment_upvote);
        tv_neighborcomment_upvote = (TextView) this
                .findViewById(R.id.tv_neighborcomment_upvote);
        iv_neighborcomment_upvote = (ImageView) this
                .findViewById(R.id.iv_neighborcomment_upvote);
        sv_neighborcomment_content = (ScrollView) this
                .findViewById(R.id.sv_neighborcomment_content);
        rl_neighborcomment_send = (RelativeLayout) this
                .findViewById(R.id.rl_neighborcomment_send);
        tv_neighborcomment_loading = (TextView) this
                .findViewById(R.id.tv_neighborcomment_loading);
        et_neighborcomment_comment = (EditText)this
                .findViewById(R.id.et_neighborcomment_comment);
        iv_neighborcomment_send = (ImageView)this
                .findViewById(R.id.iv_neighborcomment_send);

        ImageButton ib = (ImageButton) this
                .findViewById(R.id.ib_neighborcomment_back);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置第一次的数据
        // 单位转换
        DecimalFormat format = new DecimalFormat("0.0");
        // The distance string is parsed as a double, divided by 1000 and shown with one decimal,
        // so "2340" becomes 2.34 and is displayed as "2.3". A non-numeric string would throw here.
        tv_neighborcomment_location.setText(format.format(Double
                .parseDouble(moment.distance) / 1000));
        tv_neighborcomment_date.setText(moment.created_at);

        // The whole like layout is the click target, not just the icon.
        rl_neighborcomment_upvote.setOnClickListener(listener);

        iv_neighborcomment_send.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The text is captured before the field is cleared so it can be sent and, on
                // failure, restored. Empty text is not checked and is posted as is.
                String comment = et_neighborcomment_comment.getText().toString();
                // The field is cleared and the keyboard hidden before the request starts; a
                // failed request puts the text back.
                et_neighborcomment_comment.setText("");
                // getSystemService may return null, hence the guard; the keyboard is hidden using
                // the decor view's window token.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
                if (imm!=null) {  
                    imm.hideSoftInputFromWindow(getWindow().getDecorView()  
                                    .getWindowToken(),0);  
                }  
                postComment(comment);
            }
        });
        
        // The icon at first reflects the liked flag from the intent, since no server data has
        // arrived yet.
        setImageVIewUpvote();
    }

    /**
     * 更新点赞图标状态
     */
    private void setImageVIewUpvote() {
        iv_neighborcomment_upvote.setImageResource(hasLiked ? R.drawable.home_btn_zan_pre
                : R.drawable.home_btn_zan_nor);
    }

    private void postComment(final String comment) {
        // Replies go to moments/{id}/momentReplies under the API base URL, with the text in the
        // "content" form field.
        String postCommentUrl = Urlparams.API_URL+"moments/"+momentId+"/momentReplies";
        RequestParams params = new RequestParams();
        params.put("content", comment);
        MyApplication app = (MyApplication)getApplication();
        // Sent with the shared Authorization header and a null content type, leaving the client's
        // default form encoding.
        app.getClient().post(this, postCommentUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("neighbor", "onSuccess "+new String(responseBody));
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    String errcode = object.getString("errcode");
                    // The server's errcode is compared as the string "0"; any other value counts
                    // as a failed reply.
                    if ("0".equals(errcode)) {
                        // 评论成功 重新刷新数据
                        Toast.makeText(NeighborCommentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                    } else {
                        String errmsg = object.getString("errmsg");
                        Toast.makeText(NeighborCommentActivity.this, "评论发送失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The refetch runs even when errcode was non-zero or the JSON failed to parse. The
                // reply list and counts therefore always reflect the server after a response.
                getDataFromServer();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Puts the captured text back into the field, which was emptied before sending.
                et_neighborcomment_comment.setText(comment);
                Toast.makeText(NeighborCommentActivity.this, "评论发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // 加载数据
        showContent(View.GONE, View.VISIBLE);
        getDataFromServer();
    }

    private void getDataFromServer() {
        // 向服务器发送此条数据的请求
        header = new MyHttpHeader("Authorization", "Bearer{"
                + ((MyApplication) getApplication()).token + "}");
        String getCommentDetailUrl = Urlparams.API_URL + "moments/"
                + momentId;
        MyApplication app = (MyApplication) getApplication();
        // Null request params means a plain GET on moments/{id}.
        app.getClient().get(this, getCommentDetailUrl, new Header[] {header},
                null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        Gson gson = new Gson();
                        // Gson maps the response body directly onto NeighborDetail. Its images and
                        // replies lists feed the two adapters below.
                        detail = gson.fromJson(new String(responseBody),
                                NeighborDetail.class);
                        // 隐藏加载文字 展示布局
                        showContent(View.VISIBLE, View.GONE);

                        tv_neighborcomment_content.setText(detail.content);// 文章正文
                        // When the server sends no nickname, a fixed prefix string plus the user
                        // id is shown instead.
                        tv_neighborcomment_username.setText(detail.user_nickname==null?"农歌用户"+detail.user_id:detail.user_nickname);// 用户名名称
                        tv_neighborcomment_comments
                                .setText(detail.reply_count + "");// 评论数
                        // This text is later parsed back as an int by parseUpvote, so it must stay
                        // a plain number.
                        tv_neighborcomment_upvote.setText(detail.like_count+ "");// 赞数

                        ImageLoader.getInstance().displayImage(detail.user_avatar,
                                iv_neighborcomment_usericon);// 用户头像
                        
                        // 设置图片布局
                        NeighborActivity.NeighborContentImgListAdapter neighborContentImgListAdapter = new NeighborActivity.NeighborContentImgListAdapter(
                                detail.images, NeighborCommentActivity.this);
                        gv_neighborcomment_imgs
                                .setAdapter(neighborContentImgListAdapter);
                        // A final copy is needed so the anonymous click listener can reach the
                        // adapter.
                        final NeighborActivity.NeighborContentImgListAdapter adapter = neighborContentImgListAdapter;
                        gv_neighborcomment_imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                // The grid adapter's items are image URL strings; the tapped one
                                // goes to NeighborImgActivity under the "url" extra.
                                String currentUrl = (String)adapter.getItem(position);
                                Intent intent = new Intent(NeighborCommentActivity.this, NeighborImgActivity.class);
                                intent.putExtra("url", currentUrl);
                                startActivity(intent);
                            }
                        });
                        // 评论每个人的详情
                        NeighborCommentAdapter neighborCommentAdapter = new NeighborCommentAdapter(
                                NeighborCommentActivity.this, detail.replies);
                        // A new adapter is set on every successful fetch, so a refetch after a
                        // reply fully replaces the list.
                        lv_neighborcomment_commentdetail
                                .setAdapter(neighborCommentAdapter);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        // On failure nothing else changes, so the loading text stays visible and
                        // the content stays hidden.
                        Log.e("neighbor",
                                "onFailure " + (responseBody == null ? "" : new String(responseBody)));
                    }
                });

    }
    
    /**
     * 解析点赞或取消点赞信息
     * 
     * @param responseBody
     */
    private void parseUpvote(byte[] responseBody, ImageView iv,
            TextView tv_neighborcontent_upvote) {
        try {
            // Only errcode "0" changes state. Any other code leaves the count, icon and hasLiked
            // as they were, and a parse error shows a toast.
            JSONObject object = new JSONObject(new String(responseBody));
            String errcode = object.getString("errcode");
            if ("0".equals(errcode)) {
                // 点赞成功 该变数量
                int count = Integer.parseInt(tv_neighborcontent_upvote
                        .getText().toString());
                // The direction comes from hasLiked before it flips. For example, text "5" with
                // hasLiked false becomes 6 and hasLiked becomes true; with hasLiked true it
                // becomes 4 and hasLiked becomes false.
                count = hasLiked ? count - 1 : count + 1;
                hasLiked = hasLiked ? false : true;
                setImageVIewUpvote();
                tv_neighborcontent_upvote.setText(count + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A non-numeric count text would make parseInt throw NumberFormatException, which this
            // catch does not cover.
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
        }

    }
    
    /**
     * 显示的内容
     * 
     * @param v1
     *            内容和发送布局的可见性
     * @param v2
     *            加载文字的可见性
     */
    private void showContent(int v1, int v2) {
        // v1 drives both the scrolling content and the send bar together, so the user cannot reply
        // while loading.
        sv_neighborcomment_content.setVisibility(v1);
        rl_neighborcomment_send.setVisibility(v1);
        tv_neighborcomment_loading.setVisibility(v2);
    }
    
    /***
     * 每个人的评论详情
     */
    class NeighborCommentAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<NeighborDetail.NeighborReply> mList;

        public NeighborCommentAdapter(Context mContext,
                ArrayList<NeighborDetail.NeighborReply> mList) {
            this.mContext = mContext;
            this.mList = mList;
        }

        @Override
        public int getCount() {
            // mList must be non-null; it is detail.replies as produced by Gson.
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // No code here asks for the item; getView reads mList directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // 获取当前Item的数据对象
            NeighborDetail.NeighborReply reply = mList.get(position);
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(NeighborCommentActivity.this,
                        R.layout.items_commentdetail, null);
                holder = new ViewHolder();
                // 获取View对象
                holder.tv_neighborcommentdetail_username = (TextView) convertView
                        .findViewById(R.id.tv_neighborcommentdetail_username);
                holder.tv_neighborcommentdetail_content = (TextView) convertView
                        .findViewById(R.id.tv_neighborcommentdetail_content);
                holder.tv_neighborcommentdetail_date = (TextView) convertView
                        .findViewById(R.id.tv_neighborcommentdetail_date);
                holder.iv_neighborcommentdetail_usericon = (ImageView) convertView
                        .findViewById(R.id.iv_neighborcommentdetail_usericon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 设置
            holder.tv_neighborcommentdetail_username.setText(reply.user_nickname);
            holder.tv_neighborcommentdetail_date.setText(reply.created_at);
            holder.tv_neighborcommentdetail_content.setText(reply.content);

            // The avatar loads asynchronously into the recycled ImageView.
            ImageLoader.getInstance().displayImage(reply.user_avatar, holder.iv_neighborcommentdetail_usericon);
            return convertView;
        }

        // 缓存每个Item的View对象
        class ViewHolder {
            TextView tv_neighborcommentdetail_username;
            TextView tv_neighborcommentdetail_content;
            TextView tv_neighborcommentdetail_date;
            ImageView iv_neighborcommentdetail_usericon;
        }
    }
    
    /**
     * 单独设置一个点赞的监听类
     */
    class UpVoteSingleListener implements View.OnClickListener {

        /**
         * The clicked view's listener is cleared at once, so further taps do nothing until the
         * request finishes. Both the success and failure callbacks restore it.
         */
        @Override
        public void onClick(final View view) {
            // 防止重复点击
            view.setOnClickListener(null);
            // Liking and unliking use the same moments/{id}/momentLikes URL; only the HTTP method
            // differs.
            String postUpvoteUrl = Urlparams.API_URL + "moments/"
                    + momentId + "/momentLikes";
            // POST with empty params likes the moment; the else branch sends DELETE to unlike it.
            if (!hasLiked) {
                // 没有点赞过 则赞一下 前往服务器解析
                MyApplication app = (MyApplication) getApplication();
                app.getClient().post(
                        NeighborCommentActivity.this,
                        postUpvoteUrl,
                        new Header[] { header },
                        new RequestParams(),
                        null,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, byte[] responseBody) {
                                Log.e("upvote",
                                        "onSuccess "
                                                + new String(responseBody));
                                // 赞成功 解析json
                                parseUpvote(
                                        responseBody,
                                        iv_neighborcomment_upvote,
                                        tv_neighborcomment_upvote);
                                // Reattached after parseUpvote, so the next tap sees the already
                                // flipped hasLiked.
                                view.setOnClickListener(listener);
                            }

                            @Override
                            public void onFailure(int statusCode,
                                    Header[] headers, byte[] responseBody,
                                    Throwable error) {
                                Toast.makeText(NeighborCommentActivity.this,
                                        "连接服务器失败", Toast.LENGTH_SHORT).show();
                                view.setOnClickListener(listener);
                            }
                        });
            } else {
                // 点过赞 就要取消赞
                MyApplication app = (MyApplication) getApplication();
                // DELETE carries no params, only the shared Authorization header.
                app.getClient().delete(
                        NeighborCommentActivity.this,
                        postUpvoteUrl,
                        new Header[] { header },
                        null,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, byte[] responseBody) {
                                // Reattaching before parsing here is harmless, since both steps
                                // run on the main thread before any new tap can be handled.
                                view.setOnClickListener(listener);
                                // 取消成功 解析json 文字更改 图片变为原来的
                                parseUpvote(
                                        responseBody,
                                        iv_neighborcomment_upvote,
                                        tv_neighborcomment_upvote);
                            }

                            @Override
                            public void onFailure(int statusCode,
                                    Header[] headers, byte[] responseBody,
                                    Throwable error) {
                                view.setOnClickListener(listener);
                                Toast.makeText(NeighborCommentActivity.this,
                                        "连接服务器失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }
}
