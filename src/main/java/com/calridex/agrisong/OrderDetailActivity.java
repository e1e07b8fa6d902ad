/*
 * Shows one order, fetched fresh from the server, and offers the action its status allows: cancel,
 * pay, confirm receipt or go to review. onCreate builds the auth header, takes the order from the
 * intent's "order" extra and finds the views. onStart then requests the order by id, replaces the
 * field with the parsed reply, and only after that fills the views in initData. Both action
 * buttons share one listener that branches on the button's current text, so the labels set in
 * initData decide what a tap does. A successful cancel or confirm reloads the order so the screen
 * shows its new status.
 */
package com.calridex.agrisong;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.CartProduct;
import com.calridex.agrisong.bean.OrdersResult;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    private ImageButton ib_orderdetail_back;
    private TextView tv_orderdetail_location;
    private TextView tv_orderdetail_receiver;
    private TextView tv_orderdetail_shopname;
    private LinearLayout ll_orderdetail_prodinfo;
    private TextView tv_orderdetail_totalprice;
    private TextView tv_orderdetail_frait;
    private Button bt_orderdetail_button1;
    private Button bt_orderdetail_button2;
    /**
     * Starts as the intent extra and is replaced by every successful fetch; every button action
     * reads the order held here at tap time.
     */
    private OrdersResult.Order order;
    private TextView tv_orderdetail_orderno;
    private TextView tv_orderdetail_createdat;
    private TextView tv_orderdetail_paidat;
    private TextView tv_orderdetail_shippedat;
    private TextView tv_orderdetail_settledat;
    /**
     * Created anew on each initData call and attached to both action buttons.
     */
    private OrderButtonClickListener listener;
    /**
     * Built once in onCreate from the application token and sent with every request this screen
     * makes.
     */
    private MyHttpHeader header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail);
        // The token is placed inside braces directly after "Bearer", exactly as concatenated here.
        header = new MyHttpHeader("Authorization", "Bearer{"+((MyApplication)(getApplication())).token+"}");
        // The activity must be started with an "order" extra, because toString is called on it
        // here before the cast on the next line.
        Log.e("orderdetail","onCreate "+getIntent().getSerializableExtra("order").toString());
        order = (OrdersResult.Order)getIntent().getSerializableExtra("order");
        // Views are only looked up here; they are filled in initData, which runs after the server
        // reply.
        findViews();
    }

    /**
     * 获取控件
     */
    private void findViews() {
        ib_orderdetail_back = (ImageButton) findViewById(R.id.ib_orderdetail_back);
        tv_orderdetail_location = (TextView) findViewById(R.id.tv_orderdetail_location);
        tv_orderdetail_receiver = (TextView) findViewById(R.id.tv_orderdetail_receiver);
        tv_orderdetail_shopname = (TextView) findViewById(R.id.tv_orderdetail_shopname);
        tv_orderdetail_totalprice = (TextView) findViewById(R.id.tv_orderdetail_totalprice);
        tv_orderdetail_frait = (TextView) findViewById(R.id.tv_orderdetail_frait);
        bt_orderdetail_button1 = (Button) findViewById(R.id.bt_orderdetail_button1);
        bt_orderdetail_button2 = (Button) findViewById(R.id.bt_orderdetail_button2);
        tv_orderdetail_orderno = (TextView) findViewById(R.id.tv_orderdetail_orderno);
        tv_orderdetail_createdat = (TextView) findViewById(R.id.tv_orderdetail_createdat);
        tv_orderdetail_paidat = (TextView) findViewById(R.id.tv_orderdetail_paidat);
        tv_orderdetail_shippedat = (TextView) findViewById(R.id.tv_orderdetail_shippedat);
        tv_orderdetail_settledat = (TextView) findViewById(R.id.tv_orderdetail_settledat);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Runs after every successful fetch, so listeners are rebound and the product rows are
        // rebuilt on each reload.
        ib_orderdetail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_orderdetail_shopname.setText(order.shop_name);
        tv_orderdetail_frait.setText("￥"+order.frait);
        // payed_way 2 shows the cash-on-delivery text in place of the total price.
        tv_orderdetail_totalprice.setText((order.payed_way==2)?"货到付款":("￥"+order.total_price));
        // A null field renders as the label followed by nothing, rather than the word "null".
        tv_orderdetail_orderno.setText("订单号码："+((order.order_no==null)?"":order.order_no));
        tv_orderdetail_createdat.setText("创建时间："+((order.created_at==null)?"":order.created_at));
        tv_orderdetail_paidat.setText("付款时间："+((order.payed_at==null)?"":order.payed_at));
        tv_orderdetail_shippedat.setText("发货时间："+((order.sended_at==null)?"":order.sended_at));
        tv_orderdetail_settledat.setText("成交时间："+((order.done_at==null)?"":order.done_at));
        listener = new OrderButtonClickListener();
        // Status 0 to 3 keeps both buttons: button1 cancels, and button2 pays (0), shows "waiting
        // for shipment" (1), confirms receipt (2) or opens the review screen (3). Status 1's label
        // matches no branch in the listener, so that tap does nothing. Status 4 or higher hides
        // both buttons.
        if (order.status<4)
        {
            bt_orderdetail_button1.setText("取消订单");
            if (order.status==0)
                bt_orderdetail_button2.setText("立即付款");
            else
                switch (order.status){
                case 1:
                    bt_orderdetail_button2.setText("等待发货");
                    break;
                case 2:
                    bt_orderdetail_button2.setText("确认收货");
                    break;
                case 3:
                    bt_orderdetail_button2.setText("评价商品");

                    break;
            }
        }
        else{
            bt_orderdetail_button1.setVisibility(View.GONE);
            bt_orderdetail_button2.setVisibility(View.GONE);
        }
        // For cash on delivery, button1 is hidden and button2 becomes cancel whatever the status.
        // For status 4 or higher the GONE set above still applies, so the new label is not seen.
        if (order.payed_way==2)
        {
            bt_orderdetail_button1.setVisibility(View.GONE);
            bt_orderdetail_button2.setText("取消订单");
        }
        // Both buttons share one listener; the text set above is what selects the action.
        bt_orderdetail_button1.setOnClickListener(listener);
        bt_orderdetail_button2.setOnClickListener(listener);

        ll_orderdetail_prodinfo = (LinearLayout) findViewById(R.id.ll_orderdetail_prodinfo);
        // Clearing first keeps repeated reloads from stacking duplicate product rows.
        ll_orderdetail_prodinfo.removeAllViews();
        // The row count comes from product_item_number, but rows are read only from the first
        // group's list, so the count must not exceed that list's size.
        for (int i=0;i<order.product_item_number;i++)
        {
            CartProduct product = order.product_items.get(0).product_items.get(i);
            View prodView = View.inflate(this, R.layout.layout_ordersproduct,null);
            // Each row is full width with a fixed height of 96dp converted to pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Pixels.Dp2Px(this,96));
            prodView.setLayoutParams(params);
            ImageView iv_ordersproduct_icon = (ImageView) prodView.findViewById(R.id.iv_ordersproduct_icon);
            TextView tv_ordersproduct_name = (TextView) prodView.findViewById(R.id.tv_ordersproduct_name);
            TextView tv_ordersproduct_singleprice = (TextView) prodView.findViewById(R.id.tv_ordersproduct_singleprice);
            TextView tv_ordersproduct_num = (TextView) prodView.findViewById(R.id.tv_ordersproduct_num);
            ImageLoader.getInstance().displayImage(product.thumbnail,iv_ordersproduct_icon);
            tv_ordersproduct_name.setText(product.product_name);
            tv_ordersproduct_singleprice.setText("￥"+product.price);
            tv_ordersproduct_num.setText("x"+product.number);
            ll_orderdetail_prodinfo.addView(prodView);
        }
        tv_orderdetail_location.setText("收货地址："+order.full_address);
        tv_orderdetail_receiver.setText("收货人："+order.receiver_name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart reloads the order each time the screen becomes visible again, for
        // example after returning from the payment or review screen.
        getDataFromServer();
    }

    /**
     * 从服务器获得订单详情
     */
    private void getDataFromServer()
    {
        // Detail endpoint is API_URL + "orders/" + id, e.g. "orders/15" for id 15.
        String getDetailUrl = Urlparams.API_URL+"orders/"+order.id;
        ((MyApplication)getApplication()).getClient().get(this, getDetailUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                // The whole reply body is parsed as a single order, replacing the previous one
                // before the views are refilled.
                order = gson.fromJson(new String(responseBody),OrdersResult.Order.class);
                initData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The server's reply body, if any, is appended to the failure message.
                Toast.makeText(OrderDetailActivity.this, "连接服务器失败" + (responseBody == null ? "" : new String(responseBody)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 从服务器取消订单
     */
    private void postCancel(OrdersResult.Order order) {
        // Cancel is a POST to "orders/{id}/cancel" with empty params; the dialog's "yes" button is
        // the only caller.
        String delOrderUrl = Urlparams.API_URL+"orders/"+order.id+"/cancel";
        RequestParams params = new RequestParams();
        ((MyApplication)getApplication()).getClient().post(this, delOrderUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("cancel","onSuccess "+new String(responseBody));
                // Reloading after a successful cancel makes initData relabel or hide the buttons
                // for the new status.
                getDataFromServer();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(OrderDetailActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts to "orders/{id}/confirm" with empty params; success reloads the order, failure shows a
     * toast.
     */
    private void postConfirm(OrdersResult.Order order) {
        String confirmUrl = Urlparams.API_URL+"orders/"+order.id+"/confirm";
        ((MyApplication)getApplication()).getClient().post(this, confirmUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getDataFromServer();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(OrderDetailActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 付款
     */
    private void postPayment(int payed_way,String no) {
        // payed_way 1 selects the alipay channel; any other value, including 0, selects wx.
        String paymentUrl=Urlparams.API_URL+"v1/pingpp_payment_channel_ajax/"+((payed_way==1)?"alipay":"wx");
        RequestParams params = new RequestParams();
        // Only payed_way 0 or 1 sends a request; any other value, such as 2 for cash on delivery,
        // falls through and does nothing.
        switch (payed_way)
        {
            case 0:
            case 1:
                // The order's pay_order_no identifies what is being paid.
                params.put("pay_order_no",no);
                ((MyApplication)getApplication()).getClient().post(this, paymentUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("charge", new String(responseBody));
                        JSONObject object = null;
                        try {
                            // A body that is not a JSON object stops here with a payment-failed
                            // toast.
                            object = new JSONObject(new String(responseBody));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(OrderDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String data = null;
                        try {
                            // The "charge" value is passed on unchanged as a string; a missing key
                            // also ends with the payment-failed toast.
                            data = object.getString("charge");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(OrderDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        // The target activity is named by class string inside this app's own
                        // package, so the name must match a declared activity.
                        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                        intent.setComponent(componentName);
                        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
                        // The charge travels under the extra key on the previous line; request
                        // code 20 tags the result, and onStart reloads the order when this screen
                        // returns.
                        startActivityForResult(intent, 20);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(OrderDetailActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    }
                });
        }
    }

    private class OrderButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.e("button","onClick "+((Button)view).getText().toString());
            // Four separate text checks compare against the exact labels set in initData; a label
            // that matches none does nothing.
            if (((Button)view).getText().toString().equals("评价商品"))
            {
                Intent intent=new Intent(OrderDetailActivity.this,RemarkActivity.class);
                intent.putExtra("order",order);
                startActivity(intent);
            }
            if (((Button)view).getText().toString().equals("立即付款"))
            {
                postPayment(order.payed_way,order.pay_order_no);
            }
            if (((Button)view).getText().toString().equals("确认收货"))
            {
                postConfirm(order);
            }
            if (((Button)view).getText().toString().equals("取消订单"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
                // The dialog is shown before its content exists; the custom view is placed into
                // the window afterwards.
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.show();
                View codDialogView = View.inflate(OrderDetailActivity.this,R.layout.dialog_delete,null);
                ((TextView)codDialogView.findViewById(R.id.tv_delete_title)).setText("取消订单");
                ((TextView)codDialogView.findViewById(R.id.tv_delete_msg)).setText("真的要取消订单吗？");
                Button bt_cancel = (Button) codDialogView.findViewById(R.id.bt_delete_cancel);
                bt_cancel.setText("否");
                bt_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                Button bt_ok = (Button) codDialogView.findViewById(R.id.bt_delete_ok);
                bt_ok.setText("是");
                bt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels the order currently held in the field, then closes the dialog
                        // without waiting for the server reply.
                        postCancel(order);
                        dialog.dismiss();
                    }
                });
                codDialogView.setLayoutParams(new ViewGroup.LayoutParams(Pixels.Dp2Px(OrderDetailActivity.this,288),ViewGroup.LayoutParams.WRAP_CONTENT));
                // The window is fixed at 288dp wide and wraps its content vertically, matching the
                // view's own layout params.
                dialog.getWindow().setLayout(Pixels.Dp2Px(OrderDetailActivity.this,288),ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setContentView(codDialogView);
            }
        }
    }
}
