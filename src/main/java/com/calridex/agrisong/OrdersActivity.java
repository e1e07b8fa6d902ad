/*
 * Shows the signed-in user's orders filtered by status and lets the user pay for, cancel, confirm
 * or review each one. Checking a status tab stores its code in statuscode and calls
 * getDataFromServer. That response is flattened into the orders list and drawn by initData as one
 * inflated card per order. Card buttons carry their order's index as a tag and share one listener,
 * which picks the action by comparing the button's current label, so the labels set in initData
 * and the strings tested in OrderButtonClickListener must stay identical. Each action that changes
 * an order ends by fetching the list again, and payment and review results return through
 * onActivityResult.
 */
package com.calridex.agrisong;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.CartProduct;
import com.calridex.agrisong.bean.OrdersResult;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersActivity extends BaseActivity{
	private ImageButton ib_orders_back;
	private ImageButton ib_orders_other;
	private EditText et_orders_search;
	private Button bt_orders_search;
	private LinearLayout ll_orders_allorders;
	private RadioGroup rg_orders;
	private RadioButton rb_orders_all, rb_orders_unpaid, rb_orders_unshipped, rb_orders_unreceived, rb_orders_uncommented;
	private OrderButtonClickListener listener;
	/**
	 * Order picked by the last pay-label tap; the dialog's positive button reads this field when
	 * pressed instead of capturing a local.
	 */
	private OrdersResult.Order checkedOrder;
	/**
	 * Authorization header built once in onCreate from the application's token and passed to every
	 * request this screen makes.
	 */
	private MyHttpHeader header;
	private LinearLayout.LayoutParams order_params;
	private View popupView;
	private PopupWindow popupWindow;
	/**
	 * Number of cards initData builds; callers set it to orders.size() just before each initData
	 * call.
	 */
	private int orderNum;
	/**
	 * Status filter sent as the status query parameter: "0" to "3" for the four tabs, empty for
	 * all orders, which gives "status=&order_by=...".
	 */
	private String statuscode = "";
	/**
	 * Per-status counts from the last list response; replaced by a new list on every successful
	 * fetch before initOrderCounts fills it.
	 */
	private ArrayList<Integer> orderCounts;
	/**
	 * Request codes that tell review results from payment results in onActivityResult.
	 */
	private static final int REQUEST_REMARK = 100;
	private static final int REQUEST_PAYMENT = 20;
	/**
	 * Flattened orders in display order; a card's button tag is its index here, so this list and
	 * the cards must be cleared and rebuilt together.
	 */
	private ArrayList<OrdersResult.Order> orders = new ArrayList<OrdersResult.Order>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		// The token is read only here, so every request from this screen sends the value present
		// when it was created.
		header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication)getApplication()).token + "}");
		
		listener = new OrderButtonClickListener();
		
		ib_orders_back = (ImageButton) findViewById(R.id.ib_orders_back);
		ib_orders_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//初始化popupwindow
		//init popupview
		popupView = getLayoutInflater().inflate(R.layout.items_other_gotomarket, null);
		//init popupwindow
		popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ib_orders_other = (ImageButton) findViewById(R.id.ib_orders_other);
		// The button only shows or hides the popup; processPopupWindows wires the popup's own
		// entries.
		ib_orders_other.setOnClickListener(new PopupListener());
		processPopupWindows();
		et_orders_search = (EditText) findViewById(R.id.et_orders_search);
		bt_orders_search = (Button) findViewById(R.id.bt_orders_search);
		bt_orders_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchOrderFromServer();
			}
		});
		//初始化订单状态
		//init order status
		rg_orders = (RadioGroup) findViewById(R.id.rg_orders);
		rb_orders_all = (RadioButton) findViewById(R.id.rb_orders_all);
		rb_orders_unpaid = (RadioButton) findViewById(R.id.rb_orders_unpaid);
		rb_orders_unshipped = (RadioButton) findViewById(R.id.rb_orders_unshipped);
		rb_orders_unreceived = (RadioButton) findViewById(R.id.rb_orders_unreceived);
		rb_orders_uncommented = (RadioButton) findViewById(R.id.rb_orders_uncommented);
		// Each tab change clears the cards and the list together, then fetches with the new
		// filter.
		rg_orders.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_orders_unpaid:
					statuscode = "0";
					break;
				case R.id.rb_orders_unshipped:
					statuscode = "1";
					break;
				case R.id.rb_orders_unreceived:
					statuscode = "2";
					break;
				case R.id.rb_orders_uncommented:
					statuscode = "3";
					break;
				case R.id.rb_orders_all:
					statuscode = "";
					break;
				default:
					break;
				}
				cleanData();
				getDataFromServer();
				Log.e("order", "onCheckedChanged " + statuscode);
			}
		});
		// Launching with an "order" extra opens on the unshipped tab, otherwise on unpaid; check
		// fires the listener above, which starts the first fetch.
		OrdersResult.Order order = (OrdersResult.Order) getIntent().getSerializableExtra("order");
		if (order != null) {
			rg_orders.check(R.id.rb_orders_unshipped);
		}else {
			rg_orders.check(R.id.rb_orders_unpaid);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches each time the screen returns to the foreground; on first launch this follows the
		// fetch already started by the tab check in onCreate.
		getDataFromServer();
	}
	private void cleanData() {
		// removeAll with the list itself empties it.
		orders.removeAll(orders);
		// The container is looked up only in initData, so it is still null when the first tab
		// check in onCreate runs cleanData.
		if (ll_orders_allorders != null) {
			ll_orders_allorders.removeAllViews();
			
		}
	}
	private void initData() {
		// Looked up on every call; this also stores the container for cleanData.
		ll_orders_allorders = (LinearLayout) findViewById(R.id.ll_orders_allorders);
		order_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 10dp bottom margin separates the cards.
		order_params.setMargins(0, 0, 0, Pixels.Dp2Px(this, 10));
		for (int i = 0; i < orderNum; i++) {
			OrdersResult.Order order = orders.get(i);
			LinearLayout ll;
			//view of one order
			ll = (LinearLayout) View.inflate(this, R.layout.items_allorders, null);
			RelativeLayout rl_orderitem_shopname = (RelativeLayout) ll.findViewById(R.id.rl_orderitem_shopname);
			TextView tv_orderitem_shopname = (TextView) ll.findViewById(R.id.tv_orderitem_shopname);
			TextView tv_orderitem_status = (TextView) ll.findViewById(R.id.tv_orderitem_status);
			TextView tv_orderitem_priceofshop = (TextView) ll.findViewById(R.id.tv_orderitem_priceofshop);
			TextView tv_orderitem_ordernumber = (TextView) ll.findViewById(R.id.tv_orderitem_ordernumber);
			TextView tv_orderitem_numofshop = (TextView) ll.findViewById(R.id.tv_orderitem_numofshop);
			Button bt_allorders_button1 = (Button) ll.findViewById(R.id.bt_orderitem_button1);
			Button bt_allorders_button2 = (Button) ll.findViewById(R.id.bt_orderitem_button2);
			ll.setLayoutParams(order_params);
			tv_orderitem_shopname.setText(order.shop_name);
			rl_orderitem_shopname.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrdersActivity.this,MerchantActivity.class);
					intent.putExtra("id", order.shop_id);
					startActivity(intent);
				}
			});
			Log.e("status", "initData " + order.status);
			// Buttons by status: 0 shows cancel and pay; 1 shows only cancel, on the second
			// button; 2 shows only confirm receipt; 3 shows cancel and review. Status 4 shows the
			// completed text, and any higher value shows the cancelled text, both with no buttons.
			if (order.status < 4) {
				bt_allorders_button1.setText("取消订单");
				if (order.status == 0) {
					bt_allorders_button2.setText("立即付款");
					tv_orderitem_status.setText("等待付款");
				}else {
					tv_orderitem_status.setText("交易进行中");
					switch (order.status) {
					case 1:// hide order cancel
						bt_allorders_button1.setVisibility(View.GONE);
						bt_allorders_button2.setText("取消订单");
						break;
					case 2:
						bt_allorders_button2.setText("确认收货");
						bt_allorders_button1.setVisibility(View.GONE);
						break;
					case 3:
						bt_allorders_button2.setText("评价商品");
						break;
					default:
						break;
					}
				}
				} 
				else{
						if(order.status == 4){
							tv_orderitem_status.setText("交易已完成");
						} else {
							tv_orderitem_status.setText("订单已取消");
						}
						bt_allorders_button1.setVisibility(View.GONE);
						bt_allorders_button2.setVisibility(View.GONE);
						
					}
			// For a status below 4, payed_way 2 leaves only a cancel button, so status 0 loses its
			// pay button. For status 4 or above the button stays GONE and only its text changes.
			if (order.payed_way == 2) {
				bt_allorders_button1.setVisibility(View.GONE);
				bt_allorders_button2.setText("取消订单");
			}
			bt_allorders_button1.setOnClickListener(listener);
			bt_allorders_button2.setOnClickListener(listener);
			// The tag is this order's index in orders, which the listener uses to look the order
			// up.
			bt_allorders_button1.setTag(i);
			bt_allorders_button2.setTag(i);
			tv_orderitem_ordernumber.setText(order.order_no);
			tv_orderitem_numofshop.setText("" + order.product_number);
			tv_orderitem_priceofshop.setText("￥" + order.total_price);
			LinearLayout ll_allorders_prodinfo = (LinearLayout) ll.findViewById(R.id.ll_allorders_prodinfo);
			
			// Product rows are read from the first entry of product_items, with the count taken
			// from product_item_number; product_item_number 3 reads indices 0 to 2 of that inner
			// list.
			for (int j = 0; j < order.product_item_number; j++) {
				CartProduct product = order.product_items.get(0).product_items.get(j);
				Log.e("orders", product.toString() + "j=" + j + "i=" + i);
				View prodView = View.inflate(this, R.layout.layout_ordersproduct, null);
				// Each product row has a fixed height of 96dp.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Pixels.Dp2Px(this, 96));
				prodView.setLayoutParams(params);
				final RelativeLayout rl_orders_product = (RelativeLayout) prodView.findViewById(R.id.rl_orders_product);
				ImageView iv_ordersproduct_icon = (ImageView) prodView.findViewById(R.id.iv_ordersproduct_icon);
				TextView tv_ordersproduct_name = (TextView) prodView.findViewById(R.id.tv_ordersproduct_name);
				TextView tv_ordersproduct_singleprice = (TextView) prodView.findViewById(R.id.tv_ordersproduct_singleprice);
				TextView tv_ordersproduct_num = (TextView) prodView.findViewById(R.id.tv_ordersproduct_num);
				ImageLoader.getInstance().displayImage(product.thumbnail, iv_ordersproduct_icon);
				tv_ordersproduct_name.setText(product.product_name);
				tv_ordersproduct_singleprice.setText("￥" + product.price);
				tv_ordersproduct_num.setText("x" + product.number);
				// Tapping any product row opens the detail screen for the whole order, not for
				// that product.
				rl_orders_product.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrdersActivity.this,OrderDetailActivity.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}
				});
				ll_allorders_prodinfo.addView(prodView);
				
			}
			ll_orders_allorders.addView(ll);
			
		}
	}
	private void postCancel(OrdersResult.Order order) {
		// Cancel is a POST with empty params to orders/{id}/cancel.
		String delOrderUrl = Urlparams.API_URL + "orders/" + order.id + "/cancel";
		RequestParams params = new RequestParams();
		((MyApplication)getApplication()).getClient().post(this, delOrderUrl, new Header[]{header}, params, null , new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.e("cancel", "onSuccess " + new String(responseBody));
				// Success fetches the current tab again to redraw the cards; failure only shows a
				// toast and leaves the list as it is.
				getDataFromServer();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(OrdersActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void postConfirm(OrdersResult.Order order) {
		// Receipt is confirmed by a POST to orders/{id}/confirm, and success fetches the current
		// tab again.
		String confirmUrl = Urlparams.API_URL + "orders/" + order.id + "/confirm";
		((MyApplication)getApplication()).getClient().post(this, confirmUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				getDataFromServer();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(OrdersActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void getDataFromServer() {
		// Always requests page 1, newest first, filtered by statuscode.
		String ordersUrl = Urlparams.API_URL + "orders?status=" + statuscode + "&order_by=created_at&direction=desc&page=1";
		((MyApplication)getApplication()).getClient().get(this, ordersUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject object = null;
				try {
					object = new JSONObject(new String(responseBody));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A fresh list for each response, so counts from an earlier fetch are never
				// appended to.
				orderCounts = new ArrayList<>();
				initOrderCounts(object);
				Type listType = new TypeToken<ArrayList<OrdersResult>>() {}.getType();
				Gson gson = new Gson();
				ArrayList<OrdersResult> orderResults = null;
				try {
					// The response object holds an "orders" array of groups, each with its own
					// orders list; the nested loop below flattens them in order.
					orderResults = gson.fromJson(object.getJSONArray("orders").toString(), listType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Cleared right before refilling. Callbacks run one at a time, so when fetches
				// overlap only the last response's orders remain.
				cleanData();
				for(OrdersResult orderresult: orderResults){
					for(OrdersResult.Order order: orderresult.orders){
						orders.add(order);
					}
				}
				orderNum = orders.size();
				initData();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	/**
	 * Fills orderCounts from the response's order_counts array and writes the first four values
	 * into the tab labels in tab order: unpaid, unshipped, unreceived, uncommented. [2,0,1,5]
	 * gives labels ending in (2), (0), (1) and (5). The all-orders tab label is not changed.
	 */
	private void initOrderCounts(JSONObject object) {
		int all = 0;
		try {
			JSONArray counts = object.getJSONArray("order_counts");
			for (int i = 0; i < counts.length(); i++) {
				orderCounts.add(counts.getInt(i));
				all += counts.getInt(i);
			}
			rb_orders_unpaid.setText("待付款" + "(" + String.valueOf(orderCounts.get(0)) + ")");
			rb_orders_unshipped.setText("待发货" + "(" + String.valueOf(orderCounts.get(1)) + ")");
			rb_orders_unreceived.setText("待收货" + "(" + String.valueOf(orderCounts.get(2)) + ")");
			rb_orders_uncommented.setText("待评价" + "(" + String.valueOf(orderCounts.get(3)) + ")");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A review that returns RESULT_OK fetches the current tab again.
		if (requestCode == REQUEST_REMARK) {
			switch (resultCode) {
			case RESULT_OK:
				getDataFromServer();
				break;

			default:
				break;
			}
		}
		// A payment that returns RESULT_OK switches to the unshipped tab, whose listener fetches
		// that list; onResume, which runs afterwards, fetches again.
		if (requestCode == REQUEST_PAYMENT) {
			switch (resultCode) {
			case RESULT_OK:
				rg_orders.check(R.id.rb_orders_unshipped);
				break;

			default:
				break;
			}
		}
	}
	
	private class OrderButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			Log.e("button", "onClick " + ((Button)v).getText().toString());
			// The index tag set in initData; it matches orders only while cleanData keeps the list
			// and the cards cleared together.
			int num = (int) v.getTag();
			// Dispatch compares the button's displayed text with the labels written in initData;
			// changing one without the other leaves the button doing nothing.
			if (((Button)v).getText().toString().equals("评价商品")) {
				Intent intent = new Intent(OrdersActivity.this, RemarkActivity.class);
				intent.putExtra("order", orders.get((int)v.getTag()));
				// The review result comes back under REQUEST_REMARK.
				startActivityForResult(intent, REQUEST_REMARK);
			}
			if (((Button)v).getText().toString().equals("立即付款")) {
				// Kept in a field for the dialog's positive button below.
				checkedOrder = orders.get(num);
				DialogUtil util = new DialogUtil(OrdersActivity.this);
				// Only the positive listener is set; the other button gets no handler here.
				util.showDialog("付款", "确认去付款吗？", "确定", "取消");
				util.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Pays the order that was tapped, even if the list was rebuilt meanwhile.
						postPayment(checkedOrder.payed_way, checkedOrder.pay_order_no);
					}
				});
				
			}
			if (((Button)v).getText().toString().equals("取消订单")) {
				// Captured now as a final local, so the confirm button cancels this order.
				final OrdersResult.Order tapped = orders.get(num);
				AlertDialog.Builder builder = new AlertDialog.Builder(OrdersActivity.this);
				final AlertDialog dialog = builder.create();
				dialog.setCancelable(true);
				// The dialog is shown first; its window content is then replaced by the custom
				// layout and sized to 288dp wide.
				dialog.show();
				View codDialogView = View.inflate(OrdersActivity.this, R.layout.dialog_delete, null);
				((TextView)codDialogView.findViewById(R.id.tv_delete_title)).setText("取消订单");
				((TextView)codDialogView.findViewById(R.id.tv_delete_msg)).setText("真的要取消订单吗？");
				Button bt_cancel = (Button) codDialogView.findViewById(R.id.bt_delete_cancel);
				bt_cancel.setText("否");
				bt_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button bt_ok = (Button) codDialogView.findViewById(R.id.bt_delete_ok);
				bt_ok.setText("是");
				bt_ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The request is sent, then the dialog closes; the list refreshes only if
						// the request succeeds.
						postCancel(tapped);
						dialog.dismiss();
					}
				});
				codDialogView.setLayoutParams(new ViewGroup.LayoutParams(Pixels.Dp2Px(OrdersActivity.this, 288), ViewGroup.LayoutParams.WRAP_CONTENT));
				dialog.getWindow().setLayout(Pixels.Dp2Px(OrdersActivity.this, 288), ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setContentView(codDialogView);
			}
			if (((Button)v).getText().toString().equals("确认收货")) {
				// Confirming receipt posts at once, with no confirmation dialog.
				postConfirm(orders.get(num));
			}
		}
		
	}
	
	private void searchOrderFromServer() {
		// Searches orders by keyword regardless of the status tab and replaces the cards with the
		// results.
		String keyword = et_orders_search.getText().toString();
		try {
			// URL-encoded as UTF-8 so spaces and non-ASCII text survive in the query; "a b"
			// becomes "a+b".
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String searchOrderUrl = Urlparams.API_URL + "search/orders?keyword=" + keyword + "&page=1";
		((MyApplication)getApplication()).getClient().get(this, searchOrderUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				Type listType = new TypeToken<ArrayList<OrdersResult>>(){}.getType();
				Gson gson = new Gson();
				// Unlike the status list, the search body is parsed directly as the array of
				// groups, and the tab counts are left unchanged.
				ArrayList<OrdersResult> orderResults = gson.fromJson(new String(responseBody),listType);
				cleanData();
				for(OrdersResult orderresult: orderResults){
					for(OrdersResult.Order order: orderresult.orders){
						orders.add(order);
					}
				}
				orderNum = orders.size();
				initData();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	private void postPayment(int payed_way, String no) {
		// payed_way 1 selects the alipay channel and any other value the wx one, so 0 gives
		// ".../wx". Only 0 and 1 lead to a request below; other values do nothing.
		String paymentUrl = Urlparams.API_URL + "v1/pingpp_payment_channel_ajax/" + (payed_way == 1 ? "alipay" : "wx");
		RequestParams params = new RequestParams();
		switch (payed_way) {
		case 0:
		case 1:
			// The order's pay_order_no is the only parameter.
			params.put("pay_order_no", no);
			((MyApplication)getApplication()).getClient().post(this, paymentUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Log.d("charge", new String(responseBody));
					//调用ping++支付
					//docking ping++ payment
					JSONObject object = null;
					try {
						object = new JSONObject(new String(responseBody));
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(OrdersActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
						return;
					}
					String data = null;
					try {
						// The "charge" string goes unchanged to the payment screen; an unparsable
						// body or a missing field ends with a failure toast and no launch.
						data = object.getString("charge");
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(OrdersActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					String packageName = getPackageName();
					// The payment screen is addressed by class name inside this app's package, and
					// its result returns under REQUEST_PAYMENT.
					ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
					intent.setComponent(componentName);
					intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
					startActivityForResult(intent, REQUEST_PAYMENT);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.d("charge failed", responseBody == null ? "" : new String(responseBody));
					Toast.makeText(OrdersActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				}
				
			});
			break;
		default:
			break;
		}
	}
	private void processPopupWindows() {
		TextView tv_cart = (TextView) popupView.findViewById(R.id.tv_cart);
		TextView tv_notice = (TextView) popupView.findViewById(R.id.tv_notice);

		// 进入购物车
		// jump to CartActivity
		tv_cart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the cart only when CheckUtil.checkUser returns true; otherwise the popup
				// stays open.
				if (CheckUtil.checkUser(OrdersActivity.this)) {
					Intent intent = new Intent(OrdersActivity.this, CartActivity.class);
					startActivity(intent);
					dismissPopWindow();
				}
			}
		});

		// 进入首页
		// jump to Home page
		tv_notice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissPopWindow();
				Intent intent = new Intent(OrdersActivity.this, HomeActivity.class);
				startActivity(intent);
				// Finishing after starting the home screen removes this one from the back stack.
				finish();
			}
		});
	}

	/**
	 * 菜单弹出窗口关闭
	 */
	public void dismissPopWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	
	class PopupListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A second tap on the menu button closes the open popup.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// Centred on screen, then shifted 100dp right and 192dp up.
				popupWindow.showAtLocation(v, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Pixels.Dp2Px(OrdersActivity.this, 100), Pixels.Dp2Px(OrdersActivity.this, -192));
			}
		}
	}
}
