/*
 * Searches the server for shops and lists them, filtered by a keyword, an optional distance range
 * and a choice between default order and location-based order. A spinner chooses whether the
 * search button reloads shops here or hands the keyword to the product list screen. The fields
 * range, isDefault, keyword and spinner_status hold the current filter state; the radio group and
 * the search button change it, and getDataFromServer reads it to build each request. Each
 * successful response replaces resultList, which MerchantsAdapter draws and MerchantsItemListener
 * uses to pick the tapped shop. A popup menu opened from the title bar leads to the cart or the
 * home screen.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MerchantsResult;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShowMerchantsActivity extends BaseActivity {
	// 定义各个控件
	private ImageButton ib_merchants_other;
	private ImageButton ib_merchants_back;
	private ListView lv_merchants;
	private RadioGroup rg_productinfo;
	private Spinner sp_title_option;
	private Button bt_title_search;
	private EditText et_title_search;
	private String keyword; // 搜索关键字
	private PopupWindow popupWindow;
	private View popupView; // popupwindow显示的内容视图
	/**
	 * Null until the first successful response; the adapter reports zero rows until then.
	 */
	private ArrayList<MerchantsResult> resultList;
	private MerchantsAdapter merchantsAdapter;
	// 筛选条件
	private String range = "";
	/**
	 * Read by searchMerchantOrProduct: 0 reloads shops here, 1 opens the product list. It is 0
	 * until the spinner reports a selection.
	 */
	private int spinner_status; // 搜索内容（商家或者产品）
	/**
	 * When true, getDataFromServer leaves the longitude and latitude parameters out of the URL.
	 */
	private boolean isDefault = false; // 默认排序

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_merchants);
		// 获取intent传递过来的关键字
		keyword = getIntent().getStringExtra("keyword");
		// Inflated once, with no parent, and reused by the one PopupWindow for every show and
		// dismiss.
		popupView = this.getLayoutInflater().inflate(
				R.layout.items_other_gotomarket, null);
		// 实例化popupwindow
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ib_merchants_back = (ImageButton) this
				.findViewById(R.id.ib_merchants_back);
		ib_merchants_other = (ImageButton) this
				.findViewById(R.id.ib_merchants_other);
		ib_merchants_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ib_merchants_other.setOnClickListener(new PopupListener());
		bt_title_search = (Button) this.findViewById(R.id.bt_title_search);
		bt_title_search.setOnClickListener(new SearchListener());
		et_title_search = (EditText) this.findViewById(R.id.et_title_search);
		sp_title_option = (Spinner) this.findViewById(R.id.sp_title_option);
		lv_merchants = (ListView) this.findViewById(R.id.lv_merchants);
		// The search field starts with the keyword passed in, so pressing search without editing
		// it sends the same keyword again.
		et_title_search.setText(keyword);
		merchantsAdapter = new MerchantsAdapter();
		lv_merchants.setAdapter(merchantsAdapter);
		lv_merchants.setOnItemClickListener(new MerchantsItemListener());
		rg_productinfo = (RadioGroup) this.findViewById(R.id.rg_productinfo);
		rg_productinfo
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						// "Closest" clears range but keeps the coordinates in the URL; "default"
						// clears range and drops them. Any change of selection sends a new request
						// at once.
						case R.id.rb_closest:
							range = "";
							isDefault = false;
							break;
						case R.id.rb_twokilo:
							range = "2000";
							isDefault = false;
							break;
						case R.id.rb_fivekilo:
							range = "5000";
							isDefault = false;
							break;
						case R.id.rb_default:
							range = "";
							isDefault = true;
							break;
						}
						getDataFromServer();
					}
				});
		// If the layout has not already checked this button, checking it fires the listener above,
		// which sends a request before the getDataFromServer call at the end of onCreate sends
		// another.
		rg_productinfo.check(R.id.rb_default);
		processSpinner();
		processPopupWindows();
		getDataFromServer();
	}

	/**
	 * 处理spinner
	 */
	private void processSpinner() {
		// 将可选内容与ArrayAdapter连接起来
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.category,
						R.layout.items_spinner);
		// 设置下拉列表的风格
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter添加到spinner中
		sp_title_option.setAdapter(spinnerAdapter);
		// 设置spinner选择监听器
		sp_title_option
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only records the index; nothing is searched until the search button is
						// pressed.
						spinner_status = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * 处理popupwindow的子View事件
	 */
	private void processPopupWindows() {
		TextView tv_cart = (TextView) popupView.findViewById(R.id.tv_cart);
		TextView tv_notice = (TextView) popupView.findViewById(R.id.tv_notice);
		tv_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the cart requires a logged-in user, and the popup is dismissed only when
				// that check passes; the home entry dismisses it without any check.
				if (CheckUtil.checkUser(ShowMerchantsActivity.this)) {
					Toast.makeText(ShowMerchantsActivity.this, "购物车",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ShowMerchantsActivity.this,
							CartActivity.class);
					startActivity(intent);
					dismissPopWindow();
				}
			}
		});

		tv_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ShowMerchantsActivity.this, "商城首页",
						Toast.LENGTH_SHORT).show();
				dismissPopWindow();
				Intent intent = new Intent(ShowMerchantsActivity.this,
						HomeActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 关闭popupwindow
	 */
	public void dismissPopWindow() {
		// Guards against a null popup, although onCreate creates it before any listener can run.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 获取数据并显示
	 */
	private void getDataFromServer() { // 获取所有商铺信息接口返回MerchantsResult
		// The URL is built from the current fields on each call. With isDefault true this gives
		// API_URL + "search/shops?&page=1". Otherwise the longtitude and latitude parameters come
		// before page. Only page 1 is requested. The keyword goes as a parameter, which the client
		// encodes and appends.
		String getAllMerchantsUrl = Urlparams.API_URL
				+ "search/shops?"
				+ (isDefault == false ? "&longtitude=" + Urlparams.LONGITUDE
						+ "&latitude=" + Urlparams.LATIDUDE : "") + "&page=1";
		// 判断筛选条件对访问路径的影响
		if (!"".equals(range) && range != null) {
			// With range "5000" and isDefault false, the URL ends in
			// "&latitude=...&page=1&range=5000". A null range fails the second test and adds
			// nothing.
			getAllMerchantsUrl += "&range=" + range;
		}
		Log.e("json", getAllMerchantsUrl);
		((MyApplication) getApplication()).getClient().get(getAllMerchantsUrl,
				new RequestParams("keyword", keyword == null ? "" : keyword),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Type listType = new TypeToken<ArrayList<MerchantsResult>>() {
						}.getType();
						Gson gson = new Gson();
						// The body is parsed as a JSON array of MerchantsResult and replaces the
						// previous list entirely. notifyDataSetChanged then makes the ListView ask
						// the adapter again, so the new count and rows appear.
						resultList = gson.fromJson(new String(responseBody),
								listType);
						merchantsAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failure is only logged, so the list shown before the request stays on
						// screen.
						Log.e("json", responseBody != null ? new String(
								responseBody) : String.valueOf(error));
					}
				});
	}

	/**
	 * 根据不同的搜索条件作出相应的反应
	 * 
	 * @param type 0搜索商家，1搜索产品
	 */
	public void searchMerchantOrProduct(int type) {
		Intent intent = new Intent();
		// The keyword is read from the search field for both branches. For products it travels as
		// an extra, and finish replaces this screen with the product list instead of stacking on
		// top of it.
		intent.putExtra("keyword", et_title_search.getText().toString());
		keyword = et_title_search.getText().toString();
		switch (type) {
		case 0:
			getDataFromServer();
			break;
		case 1:
			intent.setClass(ShowMerchantsActivity.this,
					ShowProductsActivity.class);
			this.startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 搜索监听器
	 */
	class SearchListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Passes the index of the current spinner item, so the spinner's first two entries
			// must stay "shops" then "products" for the switch in searchMerchantOrProduct.
			searchMerchantOrProduct(spinner_status);
		}
	}

	/**
	 * popupwindow监听器
	 */
	class PopupListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A tap on the same button toggles the popup, dismissing it when it is already
			// showing.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(v, Gravity.CENTER,
						Pixels.Dp2Px(ShowMerchantsActivity.this, 100),
						Pixels.Dp2Px(ShowMerchantsActivity.this, -192));
			}
		}
	}

	/**
	 * 跳转到店铺页面
	 */
	class MerchantsItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped position indexes resultList directly, the same list the adapter draws, so
			// the two stay aligned as long as every change to the list is followed by
			// notifyDataSetChanged.
			Toast.makeText(ShowMerchantsActivity.this,
					resultList.get(position).name, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(ShowMerchantsActivity.this,
					MerchantActivity.class);
			intent.putExtra("id", resultList.get(position).id);
			startActivity(intent);
		}
	}

	/**
	 * 展示搜索到的商铺信息
	 */
	class MerchantsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero rows while no response has arrived.
			return resultList != null ? resultList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are not used for row data: getView and the click listener read
			// resultList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated, and its child views looked up, only when no recycled view is
			// given. The holder is then kept in the view's tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(ShowMerchantsActivity.this,
						R.layout.items_merchantslistview, null);
				holder = new ViewHolder();
				holder.iv_merchanticon = (ImageView) convertView
						.findViewById(R.id.iv_merchanticon);
				holder.tv_merchantname = (TextView) convertView
						.findViewById(R.id.tv_merchantname);
				holder.tv_merchantscope = (TextView) convertView
						.findViewById(R.id.tv_merchantscope);
				holder.tv_merchantdiscount = (TextView) convertView
						.findViewById(R.id.tv_merchantdiscount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_merchantname.setText(resultList.get(position).name);
			holder.tv_merchantscope.setText("主营："
					+ resultList.get(position).major_business);
			holder.tv_merchantdiscount.setText("折扣信息："
					+ resultList.get(position).discount_info);
			// The thumbnail URL is loaded into the recycled ImageView, so each reuse of a row
			// shows the image for its new position.
			ImageLoader.getInstance().displayImage(
					resultList.get(position).thumbnail, holder.iv_merchanticon);
			return convertView;
		}

		class ViewHolder {
			ImageView iv_merchanticon;
			TextView tv_merchantname, tv_merchantscope, tv_merchantdiscount;
		}
	}
}
