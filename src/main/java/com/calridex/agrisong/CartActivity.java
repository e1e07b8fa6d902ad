/*
 * Shows the user's shopping cart fetched from the server as one list per shop, and lets the user
 * tick products, change quantities, delete ticked items and go on to order confirmation. Each
 * onStart calls getDataFromServer, whose response goes to parseData; parseData calls cleanData,
 * builds one CartProductAdapter per shop and calls initListViews to add a headed list for each.
 * Ticked product ids collect in checkedProducts, and the total price is summed again from the row
 * holders. getDataFromServer sets getCartUrl and header, and processDelete and patchNumber reuse
 * both.
 */
package com.calridex.agrisong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.CartItems;
import com.calridex.agrisong.bean.CartProduct;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.CartProductsListView;
import com.calridex.agrisong.view.ResizeLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {

	private static final String TAG = "agri";
	/**
	 * Values of keyboardStatus. SMALLER means the last resize made the root layout shorter, which
	 * the code takes as the soft keyboard being open.
	 */
	private static final int BIGGER = 101;
	private static final int SMALLER = 102;
	private ScrollView sv_cart_items;
	private RelativeLayout rl_cart_empty;
	/* 每个店铺的”整单删除“监听 */
	private DeleteClickListener deleteClickListener;
	private MyHttpHeader header;
	private CheckBox cb_cart_checkAll;
	private ImageButton ib_cart_back;
	private RelativeLayout rl_cart_singleproduct;
	private TextView tv_cart_deleteall;
	private TextView tv_cart_totalnum;
	private Button bt_cart_commitcart;
	/* 检测软键盘打开状态 */
	private ResizeLayout rl_cart_contentview;
	private LinearLayout ll_cart_contentview;
	private LinearLayout.LayoutParams lv_params;
	/* 购物车数据 */
	private ArrayList<CartItems> items;
	/**
	 * Starts at 0, which is neither constant, so until the first resize a quantity field losing
	 * focus sends no update and tapping a row hides no keyboard.
	 */
	private int keyboardStatus = 0;
	private int merchantNum;

	private TextView tv_cart_goshopping;
	/* 当前购物车总价 */
	private float total_num;
	/* 各店铺的名字 */
	private ArrayList<String> shops = new ArrayList<String>();
	/* 商品列表 */
	private ArrayList<CartProductsListView> lv_list;
	/* 商品适配器 */
	private ArrayList<CartProductAdapter> adapters = new ArrayList<CartProductAdapter>();
	/* 店铺的所有商品选择框 */
	private ArrayList<CheckBox> shopsCheckList = new ArrayList<CheckBox>();
	/**
	 * Ids of ticked products as strings. ArrayList.toString sends them as text such as "[12, 15]"
	 * to order confirmation and to deletion.
	 */
	private ArrayList<String> checkedProducts = new ArrayList<String>();
	/* 全选监听 */
	private ShopCheckedChangedListener shopCheckedChangedListener;

	/* 请求确认购物车列表的url */
	private String getCartUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViews must run before initData, because initData attaches listeners to the views
		// findViews looks up.
		setContentView(R.layout.activity_cart);
		findViews();
		initData();
		/* 初始化listview */
		lv_list = new ArrayList<CartProductsListView>();
		ll_cart_contentview = (LinearLayout) findViewById(R.id.ll_cart_contentview);
	}

	/* 每次进入或返回这个activity时重新请求购物车数据 */
	@Override
	protected void onStart() {
		super.onStart();
		// Runs every time the screen becomes visible again, for example on return from order
		// confirmation. parseData then replaces the previous lists.
		getDataFromServer();
	}

	private void findViews() {
		ib_cart_back = ((ImageButton) findViewById(R.id.ib_cart_back));
		cb_cart_checkAll = ((CheckBox) findViewById(R.id.cb_cart_checkAll));
		rl_cart_empty = (RelativeLayout) findViewById(R.id.rl_cart_empty);
		/* 初始化全选监听 */
		shopCheckedChangedListener = new ShopCheckedChangedListener();

		tv_cart_deleteall = (TextView) findViewById(R.id.tv_cart_deleteall);
		tv_cart_totalnum = (TextView) findViewById(R.id.tv_cart_totalnum);
		tv_cart_goshopping = (TextView) findViewById(R.id.tv_cart_goshopping);

		bt_cart_commitcart = (Button) findViewById(R.id.bt_cart_commitcart);
		/* 自定义一个RelativeLayout，用来检测软键盘打开还是关闭状态并返回监听 */
		rl_cart_contentview = ((ResizeLayout) findViewById(R.id.rl_cart_contentview));
		rl_cart_contentview.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void onResize(int w, int h, int oldw, int oldh) {
				// Any resize sets BIGGER unless the height shrank. For example, 1920→1100 gives
				// SMALLER and 1100→1920 gives BIGGER.
				keyboardStatus = BIGGER;
				if (h < oldh) {
					keyboardStatus = SMALLER;
				}
				Log.e(TAG, "onResize " + keyboardStatus);
			}
		});
		sv_cart_items = (ScrollView) findViewById(R.id.sv_cart_items);

	}

	private void initData() {
		/* 返回 */
		ib_cart_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		deleteClickListener = new DeleteClickListener();
		// The same listener instance also serves every shop checkbox, and it tells the two kinds
		// apart by view id.
		cb_cart_checkAll.setOnCheckedChangeListener(shopCheckedChangedListener);
		tv_cart_deleteall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticking the master box cascades through ShopCheckedChangedListener to each shop
				// box and then to each created product row, which fills checkedProducts before
				// DeleteClickListener checks that it is not empty.
				cb_cart_checkAll.setChecked(true);
				deleteClickListener.onClick(v);
			}
		});

		/* 提交购物车 */
		bt_cart_commitcart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing ticked means nothing to order, so only a toast is shown.
				if (checkedProducts.size() == 0) {
					Toast.makeText(CartActivity.this, "没有选中商品", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(CartActivity.this, ConfirmOrderActivity.class);
					intent.putExtra("fromCart", true);
					intent.putExtra("product_ids", checkedProducts.toString());
					startActivity(intent);
				}
			}
		});
		/* 监听不拦截子控件的触摸事件 */
		sv_cart_items.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the ScrollView and its children
				// still handle it normally.
				return false;
			}
		});
	}

	private void getDataFromServer() {
		// Rebuilt on every fetch. The header carries the application's current token in the form
		// "Bearer{token}".
		getCartUrl = Urlparams.API_URL + "shopping_cart";
		header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
		((MyApplication) getApplication()).getClient().get(this, getCartUrl, new Header[] { header }, null,
				new AsyncHttpResponseHandler() {
					/* 请求成功是处理流程 */
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// Fetch and deletion share this same parsing path, so a deletion response
						// is shown like a fresh cart.
						parseData(responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(CartActivity.this, "连接服务器失败" + statusCode, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void parseData(byte[] responseBody) {
		JSONObject object;
		try {
			// Shows the previous total first. In the non-empty branch cleanData then resets it to
			// 0.
			tv_cart_totalnum.setText("￥" + total_num);
			object = new JSONObject(new String(responseBody));
			// The array is compared as text, so only the literal "[]" counts as empty. A missing
			// key throws JSONException, which is caught below.
			String product_items = object.get("product_items").toString();
			Log.e(TAG, "parseData" + product_items);
			if ("[]".equals(product_items)) {
				/* 没有数据 */
				rl_cart_empty.setVisibility(View.VISIBLE);
				tv_cart_goshopping.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 去买嘞
						Intent intent = new Intent(CartActivity.this, HomeActivity.class);
						startActivity(intent);
					}
				});
				// The old shop lists are not removed in this branch. They stay inside the hidden
				// scroll view until the next non-empty response runs cleanData.
				sv_cart_items.setVisibility(View.GONE);
				checkedProducts.removeAll(checkedProducts);
				tv_cart_totalnum.setText("￥0.0");
			} else {
				/* 有数据 */
				rl_cart_empty.setVisibility(View.GONE);
				tv_cart_goshopping.setOnClickListener(null);
				sv_cart_items.setVisibility(View.VISIBLE);
				// Clears before rebuilding so that shops, adapters and checkboxes from an earlier
				// response do not pile up with the new ones.
				cleanData();
				Gson gson = new Gson();
				/* 解析商品列表 */
				Type type = new TypeToken<ArrayList<CartItems>>() {
				}.getType();
				// Gson maps each array element to CartItems. The code reads shop_name, shop_id and
				// product_items from each one.
				items = gson.fromJson(object.getJSONArray("product_items").toString(), type); // 获取完整商品信息
				merchantNum = items.size();
				/* 创建各店铺的商品适配器并获取店铺名字 */
				for (int i = 0; i < merchantNum; i++) {
					// adapters, shops and items share the shop index i, which the header and
					// checkbox tags later use to find their shop.
					adapters.add(new CartProductAdapter(items.get(i).product_items));
					shops.add(items.get(i).shop_name);
				}
				initListViews();
			}
		} catch (JSONException e) {
			// On a parse error the screen keeps whatever state was set before the exception.
			e.printStackTrace();
		}
	}

	private void initListViews() {
		for (int i = 0; i < merchantNum; i++) {
			// One list view per shop, added in the same order as the adapters.
			lv_list.add(new CartProductsListView(this));
		}
		lv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object with a 10dp bottom margin is shared by every shop list.
		lv_params.setMargins(0, 0, 0, Pixels.Dp2Px(CartActivity.this, 10));
		for (int i = 0; i < lv_list.size(); i++) {
			CartProductsListView listView = lv_list.get(i);
			// ListView填充之前就应该设置好LayoutParams
			listView.setLayoutParams(lv_params);
			listView.setBackgroundColor(getResources().getColor(R.color.gray_line));
			listView.setDividerHeight(2);
			View merchantHeaderView = View.inflate(this, R.layout.items_cart_merchant, null);
			// The shop index stored here lets the click handler open that shop's page through
			// items.get(i).shop_id.
			merchantHeaderView.setTag(i);
			merchantHeaderView.setOnClickListener(new View.OnClickListener() {
				/* 店铺栏单击事件，跳到店铺界面 */
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CartActivity.this, MerchantActivity.class);
					intent.putExtra("id", items.get((Integer) v.getTag()).shop_id);
					startActivity(intent);
				}
			});

			ImageView iv_cart_delete = (ImageView) merchantHeaderView.findViewById(R.id.iv_cart_merchant_delete);
			TextView tv_cart_merchant_name = (TextView) merchantHeaderView.findViewById(R.id.tv_cart_merchant_name);
			CheckBox cb_cart_merchant_check = (CheckBox) merchantHeaderView.findViewById(R.id.cb_cart_merchant_check);
			tv_cart_merchant_name.setText(shops.get(i));

			iv_cart_delete.setOnClickListener(deleteClickListener);
			// The shop index stored here lets ShopCheckedChangedListener find adapters.get(i).
			cb_cart_merchant_check.setTag(i);
			cb_cart_merchant_check.setOnCheckedChangeListener(shopCheckedChangedListener);
			/* 每个ListView单独的全选监听添加进去 */
			shopsCheckList.add(cb_cart_merchant_check);
			// The header is added before setAdapter, the order ListView expects for header views.
			listView.addHeaderView(merchantHeaderView);
			CartProductAdapter adapter = adapters.get(i);
			listView.setAdapter(adapter);
			ll_cart_contentview.addView(listView);
		}
	}

	private void processDelete() {
		// Sends the ticked ids as a DELETE to shopping_cart/selected_items. The reply goes to
		// parseData, so it is treated as the updated cart.
		String delCartUrl = getCartUrl + "/selected_items";
		RequestParams params = new RequestParams();
		params.put("product_ids", checkedProducts.toString());
		((MyApplication) getApplication()).getClient().delete(this, delCartUrl, new Header[] { header }, params,
				new AsyncHttpResponseHandler() {
					/* 请求成功是处理流程 */
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						parseData(responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(CartActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void cleanData() {
		// Removes every shop list from the screen. Each entry below is cleared by removeAll with
		// the list itself, which empties it.
		ll_cart_contentview.removeAllViews();
		lv_list.removeAll(lv_list);
		checkedProducts.removeAll(checkedProducts);
		// This list is emptied before the master box is unticked below, so the unticking cascades
		// to no old shop checkbox.
		shopsCheckList.removeAll(shopsCheckList);
		adapters.removeAll(adapters);
		shops.removeAll(shops);
		merchantNum = 0;
		total_num = 0;
		tv_cart_totalnum.setText("￥" + total_num);
		cb_cart_checkAll.setChecked(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on return from other screens, so the total matches the ticked rows whose
		// quantities may have changed meanwhile.
		refreshCurrentTotalPrice();
	}

	/** 从其他界面跳转比如products界面到购物车界面的时候需要刷新总价 */
	private void refreshCurrentTotalPrice() {
		// Example: ticked rows of quantity 2 at 3.5 and quantity 1 at 10.0 give 17.0.
		float totalPrice = 0;
		/* 遍历当前adapter，得到所有Holder，如果当前holder的checkBox状态为true 的话，把价格计算进去 */
		for (CartProductAdapter adapter : adapters) {
			// Only holders of rows inflated so far are counted. holder.price is the price of the
			// product the row was last bound to.
			for (CartProductAdapter.ViewHolder holder : adapter.getHolders()) {
				// A cleared quantity field counts as nothing until a number is entered again.
				String number = holder.tv_cart_num.getText().toString();
				if (holder.cb_cart_merchantproduct.isChecked() && !"".equals(number)) {
					totalPrice += Integer.parseInt(number) * holder.price;
				}
			}
		}
		tv_cart_totalnum.setText("￥" + totalPrice);
		total_num = totalPrice;
	}

	/* 所有商品选择框的选择监听 */
	class ShopCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.e("checkall", buttonView.getTag() + "");
			/* 全选逻辑处理 */
			if (buttonView.getId() == R.id.cb_cart_checkAll) {
				if (shopsCheckList.size() > 0) {
					for (CheckBox cb : shopsCheckList) {
						// Each shop box set here fires this same listener again, which then ticks
						// or unticks that shop's product rows.
						cb.setChecked(isChecked);
					}
				}
			} else {
				/* 单个店铺全选逻辑处理 */
				int position = (Integer) buttonView.getTag();
				ArrayList<CheckBox> boxArrayList = adapters.get(position).getCheckBoxList();
				for (CheckBox checkBox : boxArrayList) {
					checkBox.setChecked(isChecked);
				}
			}
		}
	}

	/* 店铺的整单删除按钮监听器 */
	class DeleteClickListener implements View.OnClickListener {
		/**
		 * Holds the dialog from the latest click so that its two buttons can dismiss it.
		 */
		private AlertDialog dialog;

		@Override
		public void onClick(View v) {
			if (checkedProducts.size() == 0) {
				Toast.makeText(CartActivity.this, "请先选中商品", Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
				dialog = builder.create();
				// Not cancelable, so only the cancel or confirm button closes it.
				dialog.setCancelable(false);
				dialog.show();
				View dialogView = View.inflate(CartActivity.this, R.layout.dialog_delete, null);
				dialogView.setLayoutParams(
						new ViewGroup.LayoutParams(Pixels.Dp2Px(CartActivity.this, 288), ViewGroup.LayoutParams.WRAP_CONTENT));
				Button bt_delete_cancel = (Button) dialogView.findViewById(R.id.bt_delete_cancel);
				Button bt_delete_ok = (Button) dialogView.findViewById(R.id.bt_delete_ok);
				bt_delete_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				bt_delete_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						/* 点击确定按钮要做的事 */
						processDelete();
					}
				});
				// The window width and content are set after show(), replacing the empty builder
				// layout with a dialog 288dp wide.
				dialog.getWindow().setLayout(Pixels.Dp2Px(CartActivity.this, 288), ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setContentView(dialogView);
			}
		}
	}

	/**
	 * Supplies one shop's product rows. It keeps every checkbox and holder it has inflated so that
	 * shop ticking and the total can reach them.
	 */
	class CartProductAdapter extends BaseAdapter {
		private ArrayList<CartProduct> mList;
		private ArrayList<CheckBox> mCheckBoxList = new ArrayList<CheckBox>();
		private ArrayList<ViewHolder> mHolderList = new ArrayList<ViewHolder>();

		public CartProductAdapter(ArrayList<CartProduct> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			// A shop with a null product list shows no rows.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public ArrayList<CheckBox> getCheckBoxList() {
			return mCheckBoxList;
		}

		public ArrayList<ViewHolder> getHolders() {
			return mHolderList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Listeners are set again on every bind, so a recycled row's handlers always refer to
			// the product it currently shows.
			final CartProduct product = mList.get(position);
			View v;
			final ViewHolder holder;
			// Holders are recorded only when a new row view is inflated, so mCheckBoxList and
			// mHolderList hold one entry per created view, not per product.
			if (convertView == null) {
				v = View.inflate(CartActivity.this, R.layout.items_cart, null);
				holder = new ViewHolder();
				holder.tv_cart_prodname = (TextView) v.findViewById(R.id.tv_cart_prodname);
				holder.tv_cart_pricenum = (TextView) v.findViewById(R.id.tv_cart_pricenum);
				holder.tv_cart_num = (EditText) v.findViewById(R.id.tv_cart_num);
				holder.iv_cart_icon = (ImageView) v.findViewById(R.id.iv_cart_icon);
				holder.iv_cart_minus = (ImageView) v.findViewById(R.id.iv_cart_minus);
				holder.iv_cart_plus = (ImageView) v.findViewById(R.id.iv_cart_plus);
				holder.cb_cart_merchantproduct = (CheckBox) v.findViewById(R.id.cb_cart_merchantproduct);
				mCheckBoxList.add(holder.cb_cart_merchantproduct);
				mHolderList.add(holder);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			// Tapping the row moves focus onto it. The quantity field then loses focus, which can
			// trigger patchNumber, and the keyboard is hidden if it is judged open.
			v.findViewById(R.id.rl_cart_singleproduct).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(TAG, "onClick rl_cart_singleproduct");
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					if (keyboardStatus == SMALLER) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(holder.tv_cart_num.getWindowToken(), 0);
					}

				}
			});
			holder.tv_cart_prodname.setText(product.product_name);
			// Shows the server's quantity on each bind, which replaces any unsent text left in a
			// recycled field.
			holder.tv_cart_num.setText(product.number + "");

			holder.tv_cart_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The update is sent only when focus leaves while the keyboard is judged open,
					// meaning the user was typing.
					if (!hasFocus && keyboardStatus == SMALLER) {
						patchNumber(product, holder);
					}
				}

			});

			holder.tv_cart_pricenum.setText("￥" + product.price);
			// refreshCurrentTotalPrice reads this price together with the quantity field.
			holder.price = product.price;

			final class CartProductCheckListener implements CompoundButton.OnCheckedChangeListener {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// remove(Object) below drops the first equal id string, which undoes this
						// add.
						checkedProducts.add(product.product_id + "");
					} else {
						checkedProducts.remove(product.product_id + "");
					}
					// total_num is summed again from all ticked rows and the quantities they show
					// now, so a quantity changed while ticked is taken off in full when unticked.
					refreshCurrentTotalPrice();
					// Rewrites the total with two decimals. For example, 17.5 becomes "￥17.50" in
					// place of refreshCurrentTotalPrice's "￥17.5".
					DecimalFormat f = new DecimalFormat("0.00");
					tv_cart_totalnum.setText("￥" + f.format(total_num));
				}
			}

			holder.cb_cart_merchantproduct.setOnCheckedChangeListener(new CartProductCheckListener());
			ImageLoader.getInstance().displayImage(product.thumbnail, holder.iv_cart_icon);

			holder.iv_cart_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 商品图标点击，跳到产品界面
					Intent intent = new Intent(CartActivity.this, ProductActivity.class);
					intent.putExtra("id", product.product_id);
					startActivity(intent);
				}
			});
			class PlusOrMinusListener implements View.OnClickListener {
				@Override
				public void onClick(View view) {
					// An empty or "0" field is reset to 1 and no update is sent. The next tap then
					// counts from 1.
					if ("0".equals(holder.tv_cart_num.getText().toString())
							|| "".equals(holder.tv_cart_num.getText().toString())) {
						holder.tv_cart_num.setText("1");
					} else {
						int currentNum = Integer.parseInt(holder.tv_cart_num.getText().toString());
						switch (view.getId()) {
						case R.id.iv_cart_minus:
							// Minus stops at 1 with no request, so the buttons never set a
							// quantity below 1. Plus on 3 shows 4 and sends 4.
							if (currentNum < 2) {
								return;
							} else {
								currentNum -= 1;
								holder.tv_cart_num.setText("" + currentNum);
							}
							break;
						case R.id.iv_cart_plus:
							currentNum += 1;
							holder.tv_cart_num.setText("" + currentNum);
							break;
						default:
							break;
						}
						/* 修改购物车中商品数量 */
						patchNumber(product, holder);
					}
				}
			}
			PlusOrMinusListener listener = new PlusOrMinusListener();
			holder.iv_cart_minus.setOnClickListener(listener);
			holder.iv_cart_plus.setOnClickListener(listener);
			return v;
		}

		/**
		 * Empty or "0" input is rejected with a toast and reset to 1, and no request is sent. Any
		 * other text is sent as it stands.
		 */
		private void patchNumber(CartProduct product, final ViewHolder holder) {
			UrlEncodedFormEntity entity = null;
			String number = holder.tv_cart_num.getText().toString();
			if ("".equals(number) || "0".equals(number)) {
				Toast.makeText(CartActivity.this, "只能为正数", Toast.LENGTH_SHORT).show();
				holder.tv_cart_num.setText("1");
			}

			else {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Sent as a URL-encoded form PATCH to shopping_cart/items with product_id and
					// the field's current number.
					params.add(new BasicNameValuePair("product_id", product.product_id + ""));
					params.add(new BasicNameValuePair("number", holder.tv_cart_num.getText().toString()));
					entity = new UrlEncodedFormEntity(params, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				((MyApplication) getApplication()).getClient().patch(CartActivity.this, getCartUrl + "/items", new Header[] { header },
						entity, null, new AsyncHttpResponseHandler() {
							/* 请求成功是处理流程 */
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									JSONObject object = new JSONObject(new String(responseBody));
									String errcode = object.getString("errcode");
									// Only an errcode of "0" counts as success. The total is then
									// summed again from the fields, which already show the new
									// quantity.
									if ("0".equals(errcode)) {
										Toast.makeText(CartActivity.this, "更新数量成功", Toast.LENGTH_SHORT).show();
										refreshCurrentTotalPrice();
									} else {
										Toast.makeText(CartActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Log.e("cart", new String(responseBody));
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								Toast.makeText(CartActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
							}
						});
			}
		}

		/**
		 * price is set each time the row is bound and is used for the recomputed total.
		 */
		class ViewHolder {
			TextView tv_cart_prodname;
			TextView tv_cart_pricenum;
			EditText tv_cart_num;
			public float price;
			ImageView iv_cart_icon;
			ImageView iv_cart_minus;
			ImageView iv_cart_plus;
			/**
			 * Registered once per holder in mCheckBoxList, and shop ticking reaches the row
			 * through that list.
			 */
			CheckBox cb_cart_merchantproduct;
		}
	}
}
