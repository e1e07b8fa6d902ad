/*
 * Shows a paged feed of nearby moments from the server, with pull-to-refresh and load-more driven
 * by an XScrollView. Each page's JSON array is parsed by Gson into NeighborContent items, appended
 * to neighborContents and drawn as inflated rows inside a LinearLayout held by the scroll view.
 * hasLikedList runs parallel to neighborContents by position. Each row's upvote and comment areas
 * carry the moment id and that position as tags, which UpvoteClickListener and parseUpvote use to
 * toggle likes. pageNum is shared by the refresh and load-more paths and the response handlers:
 * onRefresh resets it to 1, onLoadMore raises it, and empty or failed pages step it back.
 */
package com.calridex.agrisong.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.calridex.agrisong.BaseActivity;
import com.calridex.agrisong.ImageRecognitionActivity;
import com.calridex.agrisong.NeighborCommentActivity;
import com.calridex.agrisong.NeighborImgActivity;
import com.calridex.agrisong.PublishMomentActivity;
import com.calridex.agrisong.R;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.NeighborContent;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.ProductsGridView;
import com.calridex.agrisong.view.XScrollView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NeighborActivity extends BaseActivity implements XScrollView.IXScrollViewListener {

    private static final String TAG = "NeighborActivity";
    private XScrollView sv_neighborfrag_refresh;
    private ImageButton ib_neighborfrag_other;
    private ImageButton ib_neighborfrag_back;
    private AlertView alertView;
    private LinearLayout ll_neighborfrag_contents;
    /**
     * Page number of the latest request. It is 1 after a refresh and grows by one for each
     * load-more.
     */
    private int pageNum;
    /**
     * Like state per loaded moment, at the same index as neighborContents. parseUpvote flips
     * entries here, while content.liked keeps the value the server sent.
     */
    private ArrayList<Boolean> hasLikedList = new ArrayList<>();
    /**
     * Built on each feed request and reused by every upvote request. Rows only exist after a feed
     * response, so it is always set before an upvote can be clicked.
     */
    private MyHttpHeader header;
    /**
     * One shared instance for all rows. It is detached from a row while that row's upvote request
     * runs.
     */
    private UpvoteClickListener listener;
    private TextView tv_neighborfrag_loading;
    /**
     * Every moment loaded since the last refresh, in display order. The tag_order on each row
     * indexes into this list.
     */
    private ArrayList<NeighborContent> neighborContents = new ArrayList<NeighborContent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_neighbor);
        // The row container is built in code and handed to the XScrollView at setContentView
        // below. Rows are only added to it by the feed response handler.
        ll_neighborfrag_contents = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_neighborfrag_contents.setLayoutParams(params);
        ll_neighborfrag_contents.setOrientation(LinearLayout.VERTICAL);
        ll_neighborfrag_contents.setBackgroundColor(getResources().getColor(R.color.home_bg));
        listener = new UpvoteClickListener();
        tv_neighborfrag_loading = (TextView) findViewById(R.id.tv_neighborfrag_loading);
        // Stays visible until the first response that has a body.
        tv_neighborfrag_loading.setVisibility(View.VISIBLE);
        ib_neighborfrag_other = (ImageButton) findViewById(R.id.ib_neighborfrag_other);
        ib_neighborfrag_back = (ImageButton) findViewById(R.id.ib_neighborfrag_back);
        sv_neighborfrag_refresh = ((XScrollView) findViewById(R.id.sv_neighborfrag_refresh));
        // Pull, load-more and auto-load make the scroll view call onRefresh and onLoadMore on this
        // activity.
        sv_neighborfrag_refresh.setPullRefreshEnable(true);
        sv_neighborfrag_refresh.setPullLoadEnable(true);
        sv_neighborfrag_refresh.setAutoLoadEnable(true);
        sv_neighborfrag_refresh.setIXScrollViewListener(this);
        sv_neighborfrag_refresh.setContentView(ll_neighborfrag_contents);
        ib_neighborfrag_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing opens only if CheckUtil.checkUser passes for this activity.
                if(CheckUtil.checkUser(NeighborActivity.this)) {
                    Intent intent = new Intent(NeighborActivity.this, PublishMomentActivity.class);
                    startActivity(intent);
                }
            }
        });
        ib_neighborfrag_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NeighborActivity.this.finish();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // Every return to this screen, for example after publishing or commenting, reloads page 1
        // and rebuilds all rows.
        onRefresh();
    }

    private void getDataFromServer() {
        // The token from MyApplication is wrapped as "Bearer{token}" and kept in the field for
        // later upvote calls.
        header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
        // The coordinates come from static Urlparams values; only the page number changes between
        // requests.
        String getNeighborUrl = Urlparams.API_URL + "moments?longtitude=" + Urlparams.LONGITUDE + "&latitude=" + Urlparams.LATIDUDE + "&page=" + pageNum;
        Log.e("neighbor", "getNeighborUrl " + getNeighborUrl);
        // Captured so the handler knows which page this request asked for, even if pageNum changes
        // before the answer arrives.
        final int page = pageNum;
        ((MyApplication) getApplication()).getClient().get(this, getNeighborUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<NeighborContent>>() {
                }.getType();
                ArrayList<NeighborContent> neighborContentsTemp = new ArrayList<NeighborContent>();
                if (responseBody != null) {
                    neighborContentsTemp = gson.fromJson(new String(responseBody), listType);
                    // An empty body or "null" parses to null and counts as a page with no moments.
                    if (neighborContentsTemp == null) {
                        neighborContentsTemp = new ArrayList<NeighborContent>();
                    }
                    // Page 1 means a refresh. The lists and rows are cleared before appending, so
                    // orders start again at 0 and match the tags set below. The page is the one
                    // this request asked for, so a late load-more answer is not taken for a refresh.
                    if (page == 1) {
                        sv_neighborfrag_refresh.stopRefresh();
                        neighborContents.clear();
                        hasLikedList.clear();
                        ll_neighborfrag_contents.removeAllViews();
                    } else {
                        sv_neighborfrag_refresh.stopLoadMore();
                    }
                    neighborContents.addAll(neighborContentsTemp);
                    tv_neighborfrag_loading.setVisibility(View.GONE);
                }
                // A literal "[]" body means no more moments. pageNum steps back so the next
                // load-more asks for the same page again: if page 3 returns [], pageNum becomes 2
                // and the next onLoadMore requests 3 again. A null body leaves
                // neighborContentsTemp empty, so the loop below adds nothing.
                if (responseBody != null && new String(responseBody).equals("[]")) {
                    Toast.makeText(NeighborActivity.this, "加载完毕", Toast.LENGTH_SHORT).show();
                    if (pageNum > 1) {
                        pageNum--;
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                // new items follow the ones already shown from earlier pages
                int offset = neighborContents.size() - neighborContentsTemp.size();
                for (int i = 0; i < neighborContentsTemp.size(); i++) {
                    // Example: 20 rows were shown and a page of 10 arrives. After addAll the size
                    // is 30, so offset is 20 and the new rows get orders 20 to 29.
                    int order = offset + i;
                    final NeighborContent content = neighborContents.get(order);
                    // Appended in the same order as neighborContents, so the index in hasLikedList
                    // matches tag_order.
                    hasLikedList.add((content.liked));
                    // A moment with a null image list gives an adapter whose count is 0.
                    final NeighborContentImgListAdapter adapter = new NeighborContentImgListAdapter(neighborContents.get(order).images, NeighborActivity.this);
                    View contentView = View.inflate(NeighborActivity.this, R.layout.items_neighborcontent, null);
                    // One params object is shared by every row of this page. Each row gets the
                    // same 10dp bottom margin.
                    params.setMargins(0, 0, 0, Pixels.Dp2Px(NeighborActivity.this, 10));
                    contentView.setLayoutParams(params);
                    TextView tv_neighborcontent_username = ((TextView) contentView.findViewById(R.id.tv_neighborcontent_username));
                    TextView tv_neighborcontent_date = ((TextView) contentView.findViewById(R.id.tv_neighborcontent_date));
                    TextView tv_neighborcontent_content = ((TextView) contentView.findViewById(R.id.tv_neighborcontent_content));
                    ImageView iv_neighborcontent_usericon = ((ImageView) contentView.findViewById(R.id.iv_neighborcontent_usericon));
                    ProductsGridView gv_neighborcontent_imgs = ((ProductsGridView) contentView.findViewById(R.id.gv_neighborcontent_imgs));
                    RelativeLayout rl_neighborcontent_comment = (RelativeLayout) contentView.findViewById(R.id.rl_neighborcontent_comment);
                    RelativeLayout rl_neighborcontent_upvote = ((RelativeLayout) contentView.findViewById(R.id.rl_neighborcontent_upvote));
                    TextView tv_neighborcontent_upvote = ((TextView) contentView.findViewById(R.id.tv_neighborcontent_upvote));
                    TextView tv_neighborcontent_comments = ((TextView) contentView.findViewById(R.id.tv_neighborcontent_comments));
                    ImageView iv_neighborcontent_upvote = ((ImageView) contentView.findViewById(R.id.iv_neighborcontent_upvote));
                    TextView tv_neighborcontent_location = ((TextView) contentView.findViewById(R.id.tv_neighborcontent_location));
                    // Without a nickname the fixed prefix is followed by the user id.
                    tv_neighborcontent_username.setText(content.user_nickname == null ? "农歌用户" + content.user_id : content.user_nickname);
                    tv_neighborcontent_content.setText(content.content == null ? "" : content.content);
                    tv_neighborcontent_comments.setText("" + content.reply_count);
                    tv_neighborcontent_upvote.setText("" + content.like_count);
                    tv_neighborcontent_date.setText(content.created_at);
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                     // distance must be a numeric string. It is divided by 1000 and shown with one
                     // decimal, so "1234" becomes 1.234 and shows as "1.2km".
                     tv_neighborcontent_location.setText(decimalFormat.format(Double.parseDouble(content.distance)/1000)+"km");
                    ImageLoader.getInstance().displayImage(content.user_avatar, iv_neighborcontent_usericon);
                    // Tags let the one shared upvote listener and the comment click find the
                    // moment id and its list position from the clicked view alone.
                    rl_neighborcontent_upvote.setTag(R.id.tag_id, content.id);
                    rl_neighborcontent_upvote.setTag(R.id.tag_order, order);
                    rl_neighborcontent_comment.setTag(R.id.tag_id, content.id);
                    rl_neighborcontent_comment.setTag(R.id.tag_order, order);
                    gv_neighborcontent_imgs.setAdapter(adapter);
                    gv_neighborcontent_imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Items are image URL strings; the tapped one is passed to the image
                            // screen as "url".
                            String url = (String) adapter.getItem(position);
                            Intent intent = new Intent(NeighborActivity.this, NeighborImgActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                    // The first icon state comes from the server's liked flag; later changes come
                    // from parseUpvote.
                    iv_neighborcontent_upvote.setImageResource(content.liked ? R.drawable.home_btn_zan_pre : R.drawable.home_btn_zan_nor);
                    rl_neighborcontent_upvote.setOnClickListener(listener);
                    rl_neighborcontent_comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NeighborActivity.this, NeighborCommentActivity.class);
                            // The comment screen receives the moment id and the whole moment. The
                            // cast requires NeighborContent to be Serializable.
                            intent.putExtra("momentid", (int) v.getTag(R.id.tag_id));
                            intent.putExtra("moment", (Serializable) neighborContents.get((int) v.getTag(R.id.tag_order)));
                            startActivity(intent);
                        }
                    });
                    ll_neighborfrag_contents.addView(contentView);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Both stops are called because a failure does not tell which kind of load was
                // running. Stepping pageNum back makes the next load-more retry the failed page;
                // page 1 stays at 1.
                sv_neighborfrag_refresh.stopRefresh();
                sv_neighborfrag_refresh.stopLoadMore();
                if (pageNum > 1) {
                    pageNum--;
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        // Page 1 makes the response handler clear all lists and rows before adding the new ones.
        pageNum = 1;
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request. The response handlers lower it again when the page is empty
        // or the request fails.
        pageNum++;
        getDataFromServer();
    }

    /**
     * Builds and shows an action sheet. Position 0 opens publishing after a user check, and
     * position 1 opens image recognition. isCancelable sets whether the sheet can be dismissed
     * without choosing.
     */
    private void showTip(String title, boolean isCancelable) {
        AlertView.Builder builder = new AlertView.Builder();
        // Kept in the field so the click handler can dismiss the sheet it belongs to.
        alertView = builder.setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(title)
                .setDestructive("发表内容", "智能识别")
                .setCancelText("取消")
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0:
                                alertView.dismissImmediately();
                                if(CheckUtil.checkUser(NeighborActivity.this)) {
                                    Intent intent = new Intent(NeighborActivity.this, PublishMomentActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            case 1:
                                alertView.dismissImmediately();
                                Intent intent_1 = new Intent(NeighborActivity.this, ImageRecognitionActivity.class);
                                startActivity(intent_1);
                                break;
                        }
                    }
                }).build().setCancelable(isCancelable);
        alertView.show();
    }

    /**
     * Toggles the like on the clicked row: POST to the like URL when the moment is not liked,
     * DELETE when it is. The row's icon and count change only through parseUpvote.
     */
    class UpvoteClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // The row ignores further taps until this request ends. Each success and failure
            // callback reattaches the shared listener.
            v.setOnClickListener(null);
            final int momentOrder = (int) v.getTag(R.id.tag_order);
            // v is the row's upvote layout, so these lookups find the icon and count inside that
            // row only.
            final ImageView iv = ((ImageView) v.findViewById(R.id.iv_neighborcontent_upvote));
            final TextView tv_neighborcontent_upvote = ((TextView) v.findViewById(R.id.tv_neighborcontent_upvote));
            // POST and DELETE both use moments/{id}/momentLikes; the current entry in hasLikedList
            // picks which one is sent.
            String postUpvoteUrl = Urlparams.API_URL + "moments/" + v.getTag(R.id.tag_id) + "/momentLikes";
            if (!hasLikedList.get(momentOrder)) {
                ((MyApplication) getApplication()).getClient().post(NeighborActivity.this, postUpvoteUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.e("upvote", "onSuccess " + new String(responseBody));
                        parseUpvote(responseBody, iv, tv_neighborcontent_upvote, momentOrder);
                        v.setOnClickListener(listener);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(NeighborActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        v.setOnClickListener(listener);
                    }
                });
            } else {
                ((MyApplication) getApplication()).getClient().delete(NeighborActivity.this, postUpvoteUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        v.setOnClickListener(listener);
                        parseUpvote(responseBody, iv, tv_neighborcontent_upvote, momentOrder);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        v.setOnClickListener(listener);
                        Toast.makeText(NeighborActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Only an errcode of "0" changes the screen. The icon and the count are both worked out from
     * the old like state before it is flipped. Example: not liked with "5" shown gives the pressed
     * icon, "6", and the entry set to true. A body that is not JSON, or has no errcode, throws
     * JSONException and shows the failure toast instead.
     */
    private void parseUpvote(byte[] responseBody, ImageView iv, TextView tv_neighborcontent_upvote, int momentOrder) {
        try {
            String errcode = new JSONObject(new String(responseBody)).getString("errcode");
            if ("0".equals(errcode)) {
                iv.setImageResource(hasLikedList.get(momentOrder) ? R.drawable.home_btn_zan_nor : R.drawable.home_btn_zan_pre);
                // The count is read back from the TextView, so it builds on earlier local toggles
                // rather than the server's like_count.
                int likeCount = Integer.parseInt(tv_neighborcontent_upvote.getText().toString());
                likeCount += (hasLikedList.get(momentOrder) ? -1 : 1);
                hasLikedList.set(momentOrder, !hasLikedList.get(momentOrder));
                tv_neighborcontent_upvote.setText(likeCount + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Feeds one moment's image URLs to its grid, one fixed-size image per URL.
     */
    public static class NeighborContentImgListAdapter extends BaseAdapter {

        private ArrayList<String> mList = new ArrayList<>();
        private Context mContext;

        public NeighborContentImgListAdapter(ArrayList<String> mList, Context mContext) {
            this.mList = mList;
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            // A null list is treated as having no images.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; clicks use the position to find the URL.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call builds a new 105dp square ImageView that is
            // stretched with FIT_XY and tagged with its URL.
            ImageView iv = new ImageView(mContext);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(Pixels.Dp2Px(mContext, 105), Pixels.Dp2Px(mContext, 105));
            iv.setLayoutParams(params);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.getInstance().displayImage(mList.get(position), iv);
            iv.setTag(mList.get(position));
            return iv;
        }
    }
}
