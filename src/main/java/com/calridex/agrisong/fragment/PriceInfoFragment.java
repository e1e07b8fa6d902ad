/*
 * Shows a paged list of crop prices from a remote API and lets the user narrow it by region,
 * market, variety, date range and sort order. The filter widgets and the three popups only write
 * into shared string fields such as city, variety, market, start_date, end_date, order_by and
 * direction. getDataFromServer reads those fields to build the query URL. Closing any popup runs
 * onDismiss, which calls onRefresh and reloads page 1. Region and market are chosen in separate
 * activities, and the results come back through onActivityResult. Each HTTP callback updates the
 * fields or adapters when the response arrives.
 */
package com.calridex.agrisong.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.ChooseMarketActivity;
import com.calridex.agrisong.ChooseMarketOfProvinceActivity;
import com.calridex.agrisong.MineInfoActivity;
import com.calridex.agrisong.R;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.PriceInfoNew;
import com.calridex.agrisong.bean.PriceTopKind;
import com.calridex.agrisong.bean.ProvinceOfPriceinfo;
import com.calridex.agrisong.utils.TimeUtils;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.calridex.agrisong.view.CategoryListView;
import com.calridex.agrisong.view.PickerView;
import com.calridex.agrisong.view.XListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that owns the filter state and the list. It listens for popup dismissals to reload the
 * list, and it is the XListView pull-to-refresh and load-more listener, so onRefresh and
 * onLoadMore are the only places pageNum is set before a query.
 */
public class PriceInfoFragment extends Fragment implements PopupWindow.OnDismissListener, XListView.IXListViewListener{

	private XListView lv_pricefrag_content;
	/**
	 * 地区、价格筛选、类别、品种、日期、市场、搜索框、搜索按钮
	 */
	private TextView tv_pricefrag_province;
	private TextView rb_pricefrag_price;
	private TextView rb_pricefrag_updown;
	private TextView rb_pricefrag_kind;
	private TextView rb_pricefrag_date;
	private TextView rb_pricefrag_market;
	private Button bt_pricefrag_search;

	private EditText et_pricefrag_keyword;

	/**
	 * 消息
	 */
	private ImageButton ib_mineinfo_back;
	private TextView to_mineinfo_activity;

	/**
	 * 蒙版
	 */
	private View view_mengban;

	/**
	 *  价格筛选PopupWindow
	 */
	private PopupWindow priceFilterWindow;
	private TextView tv_pricefilter_default;
	private TextView tv_pricefilter_highfirst;
	private TextView tv_pricefilter_lowfirst;

	/**
	 * 品种筛选PopupWindow
	 */
	private PopupWindow kindFilterWindow;
	private CategoryListView lv_kindfilter_top;
	private CategoryListView lv_kindfilter_sub;

	/**
	 * 日期筛选PopupWindow()
	 */
	private PopupWindow dateFilterWindow;
	private Button bt_datefilter_month;
	private Button bt_datefilter_week;
	private Button bt_datefilter_confirm;
	private Button bt_datefilter_default;
	private RelativeLayout rl_datefilter_startdate;
	private  RelativeLayout rl_datefilter_enddate;
	private TextView tv_datefilter_startdate;
	private TextView tv_datefilter_enddate;

	private Button bt_datefilter_startconf,bt_datefilter_endconf;

	//开始日期选择框
	private PickerView year_start, month_start, day_start;
	//结束日期选择框
	private PickerView year_end, month_end, day_end;
	private LinearLayout ll_datefilter_starttimepick;
	private LinearLayout ll_datefilter_endtimepick;

	private View header;
	/**
	 * 条件1：区域
	 */
	private String city = "";

	/**
	 * 条件2：品种
	 */
	private String variety = "";
	/**
	 * 条件3：市场
	 */
	private String market = "";
	/**
	 * 条件4：日期
	 */
	private String start_date = "";
	private String end_date = "";
	/**
	 * 排序字段
	 */
	private String order_by = "";
	/**
	 * 排序规则
	 */
	private String direction = "";
	/**
	 * 存放多个PopupWindow
	 */
	private ArrayList<PopupWindow> windows = new ArrayList<PopupWindow>();
	/**
	 * Start-date parts as last picked in the PickerViews. They stay empty until a picker fires
	 * onSelect, and checkTime parses them, so the confirm button relies on each picker having
	 * reported a value first.
	 */
	private String monthStart = "",yearStart="",dayStart="";
	private String yearEnd = "",monthEnd="",dayEnd="";
	/**
	 * Province id from the region chooser. It is stored here but never added to the price query
	 * built in getDataFromServer.
	 */
	private String prv_id = "";
	/**
	 * -1 means no page has been requested yet, and the page parameter is then left out of the URL.
	 * onRefresh resets it to 1 and onLoadMore adds one to it. Failed or empty later pages subtract
	 * one again, so the next load-more asks for the same page.
	 */
	private int pageNum = -1;
	/**
	 * Accumulated rows across pages. contentAdapter holds this same list instance, so clearing it
	 * on page 1 and appending later pages shows up after notifyDataSetChanged.
	 */
	private ArrayList<PriceInfoNew> prices = new ArrayList<PriceInfoNew>();
	/**
	 * 价格列表数据适配器
	 */
	private PriceFragContentListAdapter contentAdapter;
	/**
	 * 品种种类的适配器
	 */
	private PriceKindsListAdapter kindsAdapter;
	/**
	 * 子品种列表的适配器
	 */
	private PriceSubKindsListAdapter subKindsAdapter;
	/**
	 * Kept as a field so the date tab can call it directly the first time the date popup opens,
	 * which puts the popup in its "no date range" state.
	 */
	private View.OnClickListener defaultListener;
	private boolean hasSelectDate;
	private boolean hasSelectKind;
	private boolean hasSelectPrice;
	private View.OnClickListener weekListener;
	private ProgressBar pb_pricefrag_progress;
	/**
	 * True until the date popup has been opened once. It triggers the one-time reset through
	 * defaultListener.
	 */
	private boolean firstCome= true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The price list is set up for pull refresh, pull load-more and auto load, with this
		// fragment as the callback target, so scrolling and pulling both end in onRefresh or
		// onLoadMore.
		View v = inflater.inflate(R.layout.fragment_priceinfo, null);
		header = View.inflate(getActivity(), R.layout.pricefrag_header, null);
		/**
		 * 主界面引用
		 */
		lv_pricefrag_content = (XListView) v.findViewById(R.id.lv_pricefrag_content);
		lv_pricefrag_content.setPullLoadEnable(true);
		lv_pricefrag_content.setPullRefreshEnable(true);
		lv_pricefrag_content.setAutoLoadEnable(true);
		lv_pricefrag_content.setXListViewListener(this);

		ll_pricefrag_category = (LinearLayout) v.findViewById(R.id.rg_pricefrag_category);

		tv_pricefrag_province = (TextView) v.findViewById(R.id.tv_pricefrag_province);
		rb_pricefrag_price = (TextView) v.findViewById(R.id.rb_pricefrag_price);
		rb_pricefrag_updown = (TextView) v.findViewById(R.id.rb_pricefrag_updown);
		rb_pricefrag_kind = (TextView) v.findViewById(R.id.rb_pricefrag_kind);
		rb_pricefrag_date = (TextView) v.findViewById(R.id.rb_pricefrag_date);
		rb_pricefrag_market = (TextView) v.findViewById(R.id.rb_pricefrag_market);

		bt_pricefrag_search = (Button) v.findViewById(R.id.bt_pricefrag_search);
		et_pricefrag_keyword = (EditText) v.findViewById(R.id.et_pricefrag_keyword);

		to_mineinfo_activity = (TextView) v.findViewById(R.id.to_mineinfo_activity);

		/**
		 * 蒙版
		 */
		view_mengban = v.findViewById(R.id.view_mengban);

		/**
		 * 价格筛选栏引用
		 */
		View priceFilterView = View.inflate(getActivity(), R.layout.pw_pricefilter, null);
		tv_pricefilter_default = (TextView) priceFilterView.findViewById(R.id.tv_pricefilter_default);
		tv_pricefilter_lowfirst = (TextView) priceFilterView.findViewById(R.id.tv_pricefilter_lowfirst);
		tv_pricefilter_highfirst = (TextView) priceFilterView.findViewById(R.id.tv_pricefilter_highfirst);

		priceFilterWindow = new PopupWindow(priceFilterView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Each popup is focusable and outside-touchable and gets a background drawable, so a tap
		// outside or the back key closes it. That close fires onDismiss here, which hides
		// view_mengban and reloads the list.
		priceFilterWindow.setOnDismissListener(this);
		priceFilterWindow.setFocusable(true);
		priceFilterWindow.setOutsideTouchable(true);
		priceFilterWindow.setBackgroundDrawable(new BitmapDrawable());
		// windows collects all three popups so their showing state can be checked together.
		windows.add(priceFilterWindow);
		/**
		 * 品种筛选框引用
		 */
		View kindFilterView = View.inflate(getActivity(), R.layout.pw_kindfilter, null);
		lv_kindfilter_top = (CategoryListView) kindFilterView.findViewById(R.id.lv_kindfilter_top);
		lv_kindfilter_sub = (CategoryListView) kindFilterView.findViewById(R.id.lv_kindfilter_sub);

		kindFilterWindow = new PopupWindow(kindFilterView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		kindFilterWindow.setOnDismissListener(this);
		kindFilterWindow.setFocusable(true);
		kindFilterWindow.setOutsideTouchable(true);
		kindFilterWindow.setBackgroundDrawable(new BitmapDrawable());
		windows.add(kindFilterWindow);

		/**
		 * 日期筛选框引用
		 */
		View dateFilterView = View.inflate(getActivity(), R.layout.pw_datefilter, null);

		dateFilterWindow = new PopupWindow(dateFilterView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dateFilterWindow.setOnDismissListener(this);
		dateFilterWindow.setFocusable(true);
		dateFilterWindow.setOutsideTouchable(true);
		dateFilterWindow.setBackgroundDrawable(new BitmapDrawable());
		bt_datefilter_week = (Button) dateFilterView.findViewById(R.id.bt_datefilter_week);
		bt_datefilter_month = (Button)dateFilterView.findViewById(R.id.bt_datefilter_month);
		bt_datefilter_confirm = (Button)dateFilterView.findViewById(R.id.bt_datefilter_confirm);
		bt_datefilter_default= (Button) dateFilterView.findViewById(R.id.bt_datefilter_default);

		bt_datefilter_endconf = (Button) dateFilterView.findViewById(R.id.tv_datefilter_endconf);
		bt_datefilter_startconf = (Button) dateFilterView.findViewById(R.id.tv_datefilter_startconf);

		bt_datefilter_default = (Button) dateFilterView.findViewById(R.id.bt_datefilter_default);
		tv_datefilter_startdate = (TextView) dateFilterView.findViewById(R.id.tv_datefilter_startdate);
		rl_datefilter_startdate = (RelativeLayout) dateFilterView.findViewById(R.id.rl_datefilter_startdate);
		rl_datefilter_enddate = (RelativeLayout) dateFilterView.findViewById(R.id.rl_datefilter_enddate);
		tv_datefilter_enddate = (TextView) dateFilterView.findViewById(R.id.tv_datefilter_enddate);

		ll_datefilter_starttimepick = (LinearLayout) dateFilterView.findViewById(R.id.ll_datefilter_starttimepick);
		ll_datefilter_endtimepick = (LinearLayout) dateFilterView.findViewById(R.id.ll_datefilter_endtimepick);

		//通过id找到等下需要发生变化的view
		year_start = (PickerView) dateFilterView.findViewById(R.id.year_start);
		month_start = (PickerView) dateFilterView.findViewById(R.id.month_start);
		day_start = (PickerView) dateFilterView.findViewById(R.id.day_start);

		year_end = (PickerView)  dateFilterView.findViewById(R.id.year_end);
		month_end = (PickerView)  dateFilterView.findViewById(R.id.month_end);
		day_end = (PickerView) dateFilterView.findViewById(R.id.day_end);

		windows.add(dateFilterWindow);

		hasSelectKind = hasSelectPrice = hasSelectDate = false;

		initView();
		to_mineinfo_activity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MineInfoActivity.class);
				startActivity(intent);
			}
		});

		// The back button does not pop anything. It checks rb_native in the host activity's
		// rg_homeindex RadioGroup, so this fragment only works inside an activity whose layout has
		// that group.
		ib_mineinfo_back = (ImageButton) v.findViewById(R.id.ib_mineinfo_back);
		ib_mineinfo_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioGroup rg_mainMenu = (RadioGroup) getActivity().findViewById(R.id.rg_homeindex);
				rg_mainMenu.check(R.id.rb_native);
			}
		});
		return v;
	};

	@Override
	public void onResume() {
		super.onResume();
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initView() {
		tv_pricefrag_province.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 300 is matched in onActivityResult, which reads the "province" and
				// "id" extras from the result.
				Intent intent = new Intent(getActivity(),ChooseMarketActivity.class);
				startActivityForResult(intent, 300);
			}
		});
		// The up/down tab only chooses the sort field. The sort direction comes from the price
		// popup it opens. getDataFromServer sends order_by only when direction is non-empty, so
		// picking "default" in the popup drops sorting altogether.
		rb_pricefrag_updown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_pricefrag_updown.setTextColor(getResources().getColor(R.color.text_home));
				rb_pricefrag_kind.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				rb_pricefrag_date.setTextColor(getResources().getColor(R.color.text_grid_discounthint));



				priceFilterWindow.showAsDropDown(v, 0, 0);
				view_mengban.setVisibility(View.VISIBLE);
				order_by = "upordown_value";
			}
		});
		rb_pricefrag_price.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_pricefrag_price.setTextColor(getResources().getColor(R.color.text_home));
				rb_pricefrag_kind.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				rb_pricefrag_date.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				priceFilterWindow.showAsDropDown(v, 0, 0);
				view_mengban.setVisibility(View.VISIBLE);
				// Same popup as the up/down tab, but with the price column as the sort field. The
				// last tab tapped decides order_by.
				order_by = "price";
			}
		});

		rb_pricefrag_market.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Network check first, so no city lookup starts while offline. The user only sees
				// a short toast.
				if(! Util.isNetworkAvailable(getActivity())) {
			    	Toast.makeText(getActivity(), "无网络，请联网后重试", Toast.LENGTH_SHORT).show();
			    	return;
			    }
				// Looks up provinces by the current city text. The first entry's prv_id is passed
				// to the market chooser, whose result comes back under request code 400.
				String getProvinceUrl = Urlparams.API_URL + "cities?keyword=" + city;
				((MyApplication)getActivity().getApplication()).getClient().get(getProvinceUrl, new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Gson gson = new Gson();
						Type listType = new TypeToken<ArrayList<ProvinceOfPriceinfo>>(){}.getType();
						ArrayList<ProvinceOfPriceinfo> provinces = gson.fromJson(new String(responseBody), listType);
						Intent intent = new Intent(getActivity(),ChooseMarketOfProvinceActivity.class);
						intent.putExtra("id", provinces.get(0).prv_id);
						startActivityForResult(intent, 400);
					}
				});
			}
		});

		rb_pricefrag_kind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_pricefrag_kind.setTextColor(getResources().getColor(R.color.text_home));
				rb_pricefrag_price.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				rb_pricefrag_date.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				kindFilterWindow.showAsDropDown(v, 0, 0);
				view_mengban.setVisibility(View.VISIBLE);
			}
		});

		rb_pricefrag_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_pricefrag_date.setTextColor(getResources().getColor(R.color.text_home));
				rb_pricefrag_kind.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				rb_pricefrag_price.setTextColor(getResources().getColor(R.color.text_grid_discounthint));
				// On the first open, the default button's listener clears both date labels and
				// start_date/end_date and marks the default button selected. Later opens keep
				// whatever the user last chose.
				if(firstCome){
					defaultListener.onClick(bt_datefilter_default);
					firstCome = false;
				}
				dateFilterWindow.showAsDropDown(v, 0, 0);
				view_mengban.setVisibility(View.VISIBLE);
			}
		});


		tv_pricefilter_default .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)v).setTextColor(getResources()
						.getColor(R.color.text_home));
				tv_pricefilter_highfirst.setTextColor(getResources()
						.getColor(R.color.text_grid_gray));
				tv_pricefilter_lowfirst.setTextColor(getResources()
						.getColor(R.color.text_grid_gray));
				// An empty direction means no sort: getDataFromServer then leaves out both
				// order_by and direction. Dismissing the popup triggers the reload through
				// onDismiss.
				direction = "";
				priceFilterWindow.dismiss();
			}
		});
		tv_pricefilter_highfirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)v).setTextColor(getResources()
						.getColor(R.color.text_home));
				tv_pricefilter_lowfirst.setTextColor(getResources()
						.getColor(R.color.text_grid_gray));
				tv_pricefilter_default.setTextColor(getResources()
						.getColor(R.color.text_grid_gray));
				// "desc" and "asc" are sent as the direction parameter together with the order_by
				// chosen by the tab that opened this popup.
				direction = "desc";
				priceFilterWindow.dismiss();
			}
		});
		tv_pricefilter_lowfirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)v).setTextColor(getResources()
						.getColor(R.color.text_home));
				tv_pricefilter_highfirst.setTextColor(getResources()
						.getColor(R.color.text_grid_gray));
				tv_pricefilter_default.setTextColor(getResources()
						.getColor(R.color.text_grid_gray));
				direction = "asc";
				priceFilterWindow.dismiss();
			}
		});
		lv_kindfilter_top.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				// Row 0 is the extra "all varieties" row added by PriceKindsListAdapter.getCount.
				// Choosing it clears the variety filter and empties the sub list, and closing the
				// popup reloads the list.
				if(position == 0){
					variety = "";
					kindsAdapter.setSelectedPos(position);
					if(subKindsAdapter != null){
						subKindsAdapter.setList(null);
						subKindsAdapter.notifyDataSetChanged();
					}
					kindFilterWindow.dismiss();
				}else{
					kindsAdapter.setSelectedPos(position);
					kindsAdapter.notifyDataSetChanged();
					// Rows after 0 are shifted by one against the server list. For example,
					// tapping row 3 reads mList.get(2) and fetches that entry's sub-varieties, and
					// the popup stays open so a sub entry can be picked.
					getSubKindFromServer(kindsAdapter.getList().get(position-1).smalltype);
				}
			}
		});
		lv_kindfilter_sub.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				subKindsAdapter.setSelectedPos(position);
				subKindsAdapter.notifyDataSetChanged();
				// The chosen sub-variety string becomes the variety filter. The dismiss call right
				// after it starts the reload.
				variety = subKindsAdapter.getList().get(position);
				kindFilterWindow.dismiss();
			}
		});

		bt_datefilter_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				bt_datefilter_week.setSelected(false);
				bt_datefilter_default.setSelected(false);
				// Fills both labels with the first and last day of the current month in yyyy-MM-dd
				// form, then copies the label text into start_date/end_date. Those fields are what
				// the query uses. The picker fields that checkTime compares are not changed.
				tv_datefilter_startdate.setText(getFirstOfMonth());
				tv_datefilter_enddate.setText(getLastOfMonth());
				start_date = tv_datefilter_startdate.getText().toString();
				end_date = tv_datefilter_enddate.getText().toString();

			}
		});
		weekListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setSelected(true);
				bt_datefilter_month.setSelected(false);
				bt_datefilter_default.setSelected(false);
				// Same as the month button, but for the Monday-to-Sunday week that holds today, as
				// worked out by getMondayOfThisWeek and getSundayOfThisWeek.
				tv_datefilter_startdate.setText(getMondayOfThisWeek());
				tv_datefilter_enddate.setText(getSundayOfThisWeek());
				start_date = tv_datefilter_startdate.getText().toString();
				end_date = tv_datefilter_enddate.getText().toString();
			}
		};
		bt_datefilter_week.setOnClickListener(weekListener);
		bt_pricefrag_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed keyword replaces any variety picked in the kind popup, and an empty
				// box clears it. Then the list is asked to refresh.
				variety = et_pricefrag_keyword.getText().toString().trim();
				lv_pricefrag_content.autoRefresh();
			}
		});
		bt_datefilter_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//只有两个日期选择框都收起时才确认
				if(ll_datefilter_endtimepick.getVisibility()!=View.VISIBLE
						&& ll_datefilter_starttimepick.getVisibility()!=View.VISIBLE) {
					// Confirming only works when both pickers are folded away, because folding a
					// picker is what writes its value into start_date or end_date. An invalid
					// range keeps the popup open and shows a toast.
					if(checkTime())
						dateFilterWindow.dismiss();
					else{
						Toast.makeText(getActivity(),"起始时间需早于结束时间",Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Resets to "no date range". Empty start_date/end_date make getDataFromServer leave out
		// both date parameters.
		defaultListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				bt_datefilter_week.setSelected(false);
				bt_datefilter_month.setSelected(false);
				tv_datefilter_startdate.setText("");
				tv_datefilter_enddate.setText("");
				start_date = tv_datefilter_startdate.getText().toString();
				end_date = tv_datefilter_enddate.getText().toString();
			}
		};

		bt_datefilter_default.setOnClickListener(defaultListener);


		initDateData();
	}

	/**
	 * Compares the picked start and end dates field by field, year first, then month, then day. It
	 * reads the raw picker strings, not start_date/end_date.
	 */
	private boolean checkTime(){
		int ys = Integer.parseInt(yearStart);
		int ye = Integer.parseInt(yearEnd);
		int ms = Integer.parseInt(monthStart);
		int me = Integer.parseInt(monthEnd);
		int ds = Integer.parseInt(dayStart);
		int de = Integer.parseInt(dayEnd);
		// A later field is compared only when all earlier fields are equal. Example: equal years
		// and months with start day 15 and end day 10 give false. Equal dates give true. A later
		// year returns true whatever the months are.
		return ys <= ye &&
				(!(ys == ye) || ms <= me &&
						(! (ms == me) || ds <= de)
				)
				;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created with no list, so getCount is 0 until the first successful page
		// calls setList.
		contentAdapter = new PriceFragContentListAdapter();
		lv_pricefrag_content.setAdapter(contentAdapter);
		// Resolves the province from the stored coordinates. The response body is used as plain
		// text, not JSON: it becomes both the label and the city filter.
		String getProvinceUrl = Urlparams.API_URL + "province/" + Urlparams.LATIDUDE + "," + Urlparams.LONGITUDE;
		((MyApplication)getActivity().getApplication()).getClient().get(getProvinceUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(getActivity() != null){
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				city = new String(responseBody);
				tv_pricefrag_province.setText(city);
				// A newly detected region clears the market, province id and date filters so no
				// filter from another area carries over into the first load.
				prv_id = market = start_date = end_date = "";
				lv_pricefrag_content.autoRefresh();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_CANCELED the method returns before reading data, so the extras are only read
		// when a result was set.
		if (requestCode == 300) {
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			// An empty province string means nationwide. The label shows the nationwide text and
			// city becomes empty, so getDataFromServer leaves out the city parameter. A non-empty
			// province also clears market, since a market belongs to a region.
			if (!data.getStringExtra("province").equals("")) {
				tv_pricefrag_province.setText(data.getStringExtra("province"));
				city = tv_pricefrag_province.getText().toString().trim();
				market = "";
			}else{
				tv_pricefrag_province.setText("全国");
				city = "";
			}
			lv_pricefrag_content.autoRefresh();
			// prv_id is assigned after the refresh has started. The price query does not read it.
			prv_id = data.getStringExtra("id");

		}
		// The market chooser returns the market name, which is sent as the market parameter in the
		// next load.
		if(requestCode == 400){
			if(resultCode == Activity.RESULT_CANCELED)
				return;
			market = data.getStringExtra("market");
			lv_pricefrag_content.autoRefresh();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Top-level varieties are fetched on every onStart. Each success builds a new
		// PriceKindsListAdapter, so the highlighted row goes back to 0 ("all") even if variety
		// still holds an earlier choice.
		getKindsFromServer();
	}

	/**
	 * Sets up the date popup's two pickers. Tapping a date row unfolds its picker, and tapping
	 * again or pressing its confirm button folds it and writes year-month-day into the matching
	 * date field and label.
	 */
	private void initDateData() {
		rl_datefilter_startdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unfolding a picker deselects the week, month and default buttons, because the
				// picked value will replace the preset range.
				if(ll_datefilter_starttimepick.getVisibility()==View.GONE) {

					ll_datefilter_starttimepick.setVisibility(View.VISIBLE);
					bt_datefilter_startconf.setVisibility(View.VISIBLE);
					bt_datefilter_week.setSelected(false);
					bt_datefilter_month.setSelected(false);
					bt_datefilter_default.setSelected(false);
				}   else if(ll_datefilter_starttimepick.getVisibility()==View.VISIBLE) {
					ll_datefilter_starttimepick.setVisibility(View.GONE);
					bt_datefilter_startconf.setVisibility(View.GONE);
					// The date is built from the picker strings without any formatting, so its
					// form depends on the strings the PickerView hands back through onSelect.
					start_date = yearStart + "-" + monthStart + "-" + dayStart;
					tv_datefilter_startdate.setText(start_date);
				}



			}
		});

		// Does the same folding step as the second tap on the start row. It does nothing if the
		// picker is already hidden.
		bt_datefilter_startconf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ll_datefilter_starttimepick.getVisibility()==View.VISIBLE) {
					ll_datefilter_starttimepick.setVisibility(View.GONE);
					bt_datefilter_startconf.setVisibility(View.GONE);
					start_date = yearStart + "-" + monthStart + "-" + dayStart;
					tv_datefilter_startdate.setText(start_date);
				}

			}
		});
		rl_datefilter_enddate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ll_datefilter_endtimepick.getVisibility()==View.GONE) {
					ll_datefilter_endtimepick.setVisibility(View.VISIBLE);
					bt_datefilter_endconf.setVisibility(View.VISIBLE);
					bt_datefilter_week.setSelected(false);
					bt_datefilter_month.setSelected(false);
					bt_datefilter_default.setSelected(false);
				} else if(ll_datefilter_endtimepick.getVisibility()==View.VISIBLE) {
					ll_datefilter_endtimepick.setVisibility(View.GONE);
					bt_datefilter_endconf.setVisibility(View.GONE);
					end_date = yearEnd + "-" + monthEnd + "-" + dayEnd;
					tv_datefilter_enddate.setText(end_date);
				}


			}
		});
		bt_datefilter_endconf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ll_datefilter_endtimepick.getVisibility()==View.VISIBLE) {
					ll_datefilter_endtimepick.setVisibility(View.GONE);
					bt_datefilter_endconf.setVisibility(View.GONE);
					end_date = yearEnd + "-" + monthEnd + "-" + dayEnd;
					tv_datefilter_enddate.setText(end_date);
				}

			}
		});

		int nowYear = Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR);
		//年份的选择逻辑
		year_start.setData(TimeUtils.getNumber(nowYear, 15, 15));
		// A new year only changes the day range when February is picked, since that is the only
		// month whose length depends on the year. The isEmpty check avoids parsing before any
		// month has been picked.
		year_start.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				yearStart = text.trim();
				if(!monthStart.isEmpty()&&Integer.parseInt(monthStart)==2)
					processDate(monthStart,yearStart,day_start);
			}
		});
		//月份的选择逻辑
		ArrayList<String> months = (ArrayList<String>) TimeUtils.getNumber(1, 0, 11);
		// The same months and days list objects are later passed to both the start and end
		// pickers.
		ArrayList<String> days = (ArrayList<String>) TimeUtils.getNumber(1, 0, 30);
		// Rotates the lists so the current month and day sit in the middle slot. The value is
		// zero-padded first, for example 3 becomes "03", so indexOf only finds it if the list
		// entries use that form.
		adaptTimeData(months,String.format("%02d",TimeUtils.CurrentMon));
		adaptTimeData(days,String.format("%02d",TimeUtils.CurrentDay));
		month_start.setData(months);
		month_start.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				monthStart = text.trim();
				// processDate only acts on February. For other months the BIG_MONTH and
				// SMALL_MONTH lists decide which day range is loaded. A month in neither list
				// keeps the current day data.
				processDate(monthStart,yearStart,day_start);
				if(Arrays.asList(TimeUtils.BIG_MONTH).contains(monthStart))
					day_start.setData(TimeUtils.getNumber(1, 0, 30));
				else if(Arrays.asList(TimeUtils.SMALL_MONTH).contains(monthStart))
					day_start.setData(TimeUtils.getNumber(1, 0, 29));
			}
		});
		//日期选择逻辑
		day_start.setData(days);
		day_start.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				dayStart = text.trim();
			}
		});
		//年份的选择逻辑
		year_end.setData(TimeUtils.getNumber(nowYear, 15, 15));
		year_end.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				yearEnd = text.trim();
				if(!monthEnd.isEmpty()&&Integer.parseInt(monthEnd)==2)
					processDate(monthEnd,yearEnd,day_end);
			}
		});
		month_end.setData(months);
		//月份的选择逻辑
		month_end.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				monthEnd = text.trim();
				processDate(monthEnd,yearEnd,day_end);
				if(Arrays.asList(TimeUtils.BIG_MONTH).contains(monthEnd))
					day_end.setData(TimeUtils.getNumber(1, 0, 30));
				else if(Arrays.asList(TimeUtils.SMALL_MONTH).contains(monthEnd))
					day_end.setData(TimeUtils.getNumber(1, 0, 29));
			}
		});
		//日期选择逻辑
		day_end.setData(days);
		day_end.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				dayEnd = text.trim();
			}
		});


	}

	/**
	 * Rotates the list in place so desiredNum ends up at index size/2, keeping the cyclic order.
	 * Example: with 12 items the middle is 6, and a target at index 2 takes four moves of the last
	 * item to the front.
	 */
	private void adaptTimeData(List<String> data,String desiredNum){
		// If the value is missing, pos is -1, which counts as "before the middle": the list is
		// rotated size/2+1 steps.
		int pos = data.indexOf(desiredNum);
		//目标值在中间之前，把末尾的数挪到开头
		if(pos<data.size()/2){
			for(int i = 0; i < data.size()/2 - pos; i++){
				String first = data.get(data.size()-1);
				data.remove(data.size()-1);
				data.add(0,first);
			}
		}
		//目标值在中间之后，把开头的数挪到末尾
		if(pos>data.size()/2){
			// A target past the middle moves head items to the tail. Example: with 12 items a
			// target at index 9 takes three moves and lands on index 6. A target already at the
			// middle is left alone.
			for(int i = 0; i < pos - data.size()/2; i++){
				String last = data.get(0);
				data.remove(0);
				data.add(last);
			}
		}
	}

	/**
	 * Reloads the day picker for February based on the Gregorian leap-year rule. The 28 argument
	 * is used for leap years and 27 for other years.
	 */
	private void processDate(String Month,String Year,PickerView Day){
		if(Integer.parseInt(Month)==2){
			// Century years are leap years only when divisible by 400. Other years are leap years
			// when divisible by 4. Example: a century year not divisible by 400 goes down the 27
			// branch.
			if (Integer.parseInt(Year) % 100 == 0 ) {

				if (Integer.parseInt(Year) % 400 == 0) {
					Day.setData(TimeUtils.getNumber(1, 0, 28));
				}else
					Day.setData(TimeUtils.getNumber(1, 0, 27));
			}else if(Integer.parseInt(Year) % 4 == 0)
				Day.setData(TimeUtils.getNumber(1, 0, 28));
			else
				Day.setData(TimeUtils.getNumber(1, 0, 27));
		}
	}

	/**
	 * 类别区域
	 */
	private LinearLayout ll_pricefrag_category;

	/**
	 * Builds the query from the current filter fields, skipping every empty one, and requests page
	 * pageNum. It is only called from onRefresh and onLoadMore, so pageNum is always 1 or more
	 * here.
	 */
	private void getDataFromServer() {
		StringBuilder getPriceUrl = new StringBuilder();
		// Every parameter starts with "&", even the first one after "?". For example, city X on
		// page 1 gives price_info?&city=X&page=1. order_by is tied to direction being non-empty,
		// not to its own value.
		getPriceUrl.append(Urlparams.API_URL+"price_info?")
				.append((city.isEmpty() ? "" : "&city=" + city))
				.append((variety.isEmpty() ? "" : "&variety=" + variety))
				.append((market.isEmpty() ? "" : "&market=" + market))
				.append((start_date.isEmpty() ? "" : "&start_date=" + start_date))
				.append((end_date.isEmpty() ? "" : "&end_date=" + end_date))
				.append((direction.isEmpty() ? "" : "&order_by=" + order_by))
				.append((direction.isEmpty() ? "" : "&direction=" + direction))
				.append((pageNum == -1 ? "" : "&page="+ pageNum));
		Log.e("price",getPriceUrl.toString());
		// The HTTP call is skipped when the fragment is detached, because the client comes from
		// the host activity's application object.
		if(getActivity() != null){
			((MyApplication)getActivity().getApplication()).getClient().get(getPriceUrl.toString(), new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
					// A failed later page stops the load-more spinner and takes back the increment
					// from onLoadMore, so the next load-more retries that page. A failed first
					// page only stops the refresh spinner.
					if(pageNum > 1){
						lv_pricefrag_content.stopLoadMore();
						pageNum--;
					}else{
						lv_pricefrag_content.stopRefresh();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {

					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<PriceInfoNew>>() {}.getType();
					ArrayList<PriceInfoNew> pricesTemp = gson.fromJson(new String(responseBody), listType);


					// Page 1 replaces the old rows, and later pages are appended. The matching
					// spinner, refresh or load-more, is stopped in either case.
					if(pageNum == 1){
						prices.clear();
						lv_pricefrag_content.stopRefresh();
					}else{
						lv_pricefrag_content.stopLoadMore();
					}
					prices.addAll(pricesTemp);
					// An empty JSON array means there is nothing left to load. The page counter is
					// moved back so another load-more asks for the same page again.
					if(responseBody != null && new String(responseBody).equals("[]")){
						Toast.makeText(getActivity(), "加载完毕", Toast.LENGTH_SHORT).show();
						if(pageNum > 1)
							pageNum--;
					}

					// setList gets the shared prices list, so each call passes the same instance,
					// and notifyDataSetChanged redraws the rows.
					contentAdapter.setList(prices);
					contentAdapter.notifyDataSetChanged();


				}
			});
		}
	}

	/**
	 * Fills the left column of the kind popup. Until this returns, kindsAdapter is null, and so is
	 * lv_kindfilter_top's adapter.
	 */
	private void getKindsFromServer(){
		String getTopKindUrl = Urlparams.API_URL + "top_varieties";
		((MyApplication)getActivity().getApplication()).getClient().get(getTopKindUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<PriceTopKind>>(){}.getType();
				ArrayList<PriceTopKind> varieties = gson.fromJson(new String(responseBody), listType);
				 // A null result from Gson gives an adapter whose getCount is 0, so not even the
				 // "all" row is shown.
				 kindsAdapter = new PriceKindsListAdapter(varieties);
				lv_kindfilter_top.setAdapter(kindsAdapter);
			}
		});
	}

	/**
	 * Loads sub-varieties for one top-level type, identified by its smalltype number, into the
	 * right column. A new adapter is made each time, so the sub selection starts at 0.
	 */
	private void getSubKindFromServer(int smalltype){
		String getSubKindUrl = Urlparams.API_URL + "sub_varieties/" + smalltype;
		if(getActivity() != null){
			((MyApplication)getActivity().getApplication()).getClient().get(getSubKindUrl, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<String>>(){}.getType();
					ArrayList<String> subKinds = gson.fromJson(new String(responseBody), listType);
					// subKindsAdapter stays null until the first success. The top-row handler
					// checks for null before clearing it.
					subKindsAdapter = new PriceSubKindsListAdapter(subKinds);
					lv_kindfilter_sub.setAdapter(subKindsAdapter);
				}
			});
		}
	}

	@Override
	public void onDismiss() {
		// Runs for every popup close, including a close by outside tap, so each close reloads page
		// 1 even when no filter changed.
		view_mengban.setVisibility(View.GONE);
		onRefresh();
	}

	/**
	 * Left-column adapter with an extra row at position 0 for "all". selectedPos uses list
	 * positions, so position n maps to server item n-1.
	 */
	class PriceKindsListAdapter extends BaseAdapter {
		private int selectedPos = 0;
		private ArrayList<PriceTopKind> mList;
		public ArrayList<PriceTopKind> getList() {
			return mList;
		}
		public void setList(ArrayList<PriceTopKind> mList) {
			this.mList = mList;
		}
		public int getSelectedPos() {
			return selectedPos;
		}
		public void setSelectedPos(int selectedPos) {
			this.selectedPos = selectedPos;
		}
		public PriceKindsListAdapter(ArrayList<PriceTopKind> kinds) {
			this.mList = kinds;
		}

		@Override
		public int getCount() {
			// One more than the server list, for the "all" row, but 0 when no list has been set.
			return mList == null ? 0 : mList.size() + 1;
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
			View v = View.inflate(getActivity(), R.layout.items_kindfilter_top, null);
			PriceTopKind kind;
			TextView tv_kindfilter_top = (TextView) v.findViewById(R.id.tv_kindfilter_top);
			// Rows are inflated fresh each time, without reuse. Position 0 is the fixed "all"
			// label, and the others take the type name at index position-1.
			if(position == 0){
				tv_kindfilter_top.setText("全部");
			}else{
				kind = mList.get(position - 1);
				tv_kindfilter_top.setText(kind.typename);
			}

			if(position == selectedPos){
				tv_kindfilter_top.setTextColor(getResources().getColor(R.color.text_home));
				tv_kindfilter_top.setBackgroundColor(getResources().getColor(R.color.home_bg));
			}else{
				tv_kindfilter_top.setTextColor(getResources().getColor(R.color.text_grid_gray));
				tv_kindfilter_top.setBackgroundColor(getResources().getColor(android.R.color.white));
			}
			return v;
		}

	}
	/**
	 * Right-column adapter over plain variety names. Positions map straight to list indexes, and
	 * the selected row is shown in a different text color.
	 */
	class PriceSubKindsListAdapter extends BaseAdapter {
		private int selectedPos = 0;
		private ArrayList<String> mList;
		public ArrayList<String> getList() {
			return mList;
		}
		public void setList(ArrayList<String> mList) {
			this.mList = mList;
		}
		public int getSelectedPos() {
			return selectedPos;
		}
		public void setSelectedPos(int selectedPos) {
			this.selectedPos = selectedPos;
		}
		public PriceSubKindsListAdapter(ArrayList<String> kinds) {
			this.mList = kinds;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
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
			String kind;
			View v = View.inflate(getActivity(), R.layout.items_kindfilter_sub, null);
			kind = mList.get(position);
			TextView tv_kindfilter_sub = (TextView) v.findViewById(R.id.tv_kindfilter_sub);
			tv_kindfilter_sub.setText(kind);
			if(position == selectedPos){
				tv_kindfilter_sub.setTextColor(getResources().getColor(R.color.text_home));
			}else{
				tv_kindfilter_sub.setTextColor(getResources().getColor(R.color.text_grid_gray));
			}
			tv_kindfilter_sub.setBackgroundColor(getResources().getColor(R.color.home_bg));
			return v;
		}

	}

	/**
	 * Adapter for the main price list. Each row shows the item name, market, short date, price and
	 * up/down value of one PriceInfoNew.
	 */
	class PriceFragContentListAdapter extends BaseAdapter {
		private ArrayList<PriceInfoNew> mList;
		public ArrayList<PriceInfoNew> getList() {
			return mList;
		}
		public void setList(ArrayList<PriceInfoNew> mList) {
			this.mList = mList;
		}

		public PriceFragContentListAdapter(ArrayList<PriceInfoNew> mList) {
			super();
			this.mList = mList;
		}

		public PriceFragContentListAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return mList==null ? 0 : mList.size();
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
			View v;
			ViewHolder holder;
			PriceInfoNew info = mList.get(position);

			// Recycled rows keep their ViewHolder in the view tag, so findViewById only runs when
			// a row is first inflated.
			if(convertView == null){
				v = View.inflate(getActivity(), R.layout.items_pricefrag_content, null);
				holder = new ViewHolder();

				holder.tv_pricecontent_name = (TextView) v.findViewById(R.id.tv_pricecontent_name);
				holder.tv_pricecontent_market = (TextView) v.findViewById(R.id.tv_pricecontent_market);
				holder.tv_pricecontent_date = (TextView) v.findViewById(R.id.tv_pricecontent_date);
				holder.tv_pricecontent_price = (TextView) v.findViewById(R.id.tv_pricecontent_price);
				holder.tv_pricecontent_updown = (TextView) v.findViewById(R.id.tv_pricecontent_updown);
				v.setTag(holder);
			}else{
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			// Takes characters 5 to 9 of curdate, which is the MM-dd part when curdate starts in
			// yyyy-MM-dd form. A curdate shorter than 10 characters makes substring throw.
			holder.tv_pricecontent_date.setText(info.curdate.substring(5, 10));
			holder.tv_pricecontent_market.setText(info.marketname);
			holder.tv_pricecontent_price.setText(String.valueOf(info.price));
			holder.tv_pricecontent_name.setText(info.itemname);
			holder.tv_pricecontent_updown.setText(String.valueOf(info.upordown_value));

			return v;
		}
		class ViewHolder{
			TextView tv_pricecontent_date;
			TextView tv_pricecontent_market;
			TextView tv_pricecontent_name;
			TextView tv_pricecontent_price;
			TextView tv_pricecontent_updown;
		}
	}

	/**
	 * Pull-to-refresh and every popup close come here. Resetting to page 1 makes the success
	 * handler clear the old rows.
	 */
	@Override
	public void onRefresh() {
		pageNum = 1;
		getDataFromServer();
	}

	/**
	 * The counter goes up before the request, and the failure or empty-page branches take it back
	 * down.
	 */
	@Override
	public void onLoadMore() {
		pageNum++;
		getDataFromServer();
	}

	private void refreshMengban() {
		for (PopupWindow window : windows) {
			if (window.isShowing()) {
				view_mengban.setVisibility(View.VISIBLE);
				return;
			}
		}
		view_mengban.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	  /**
	   * Calendar numbers Sunday as 1 and Saturday as 7. After subtracting 1, Sunday becomes 7, so
	   * weeks run Monday to Sunday. Example: on a Wednesday, 4-1=3, and adding -2 days gives
	   * Monday. On a Sunday, adding -6 days gives the Monday before.
	   */
	  public static String getMondayOfThisWeek() {
	     DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		    Calendar c = Calendar.getInstance();
		      int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
		      if (day_of_week == 0)
		       day_of_week = 7;
		      c.add(Calendar.DATE, -day_of_week + 1 );
		      return df2.format(c.getTime());
		 }
	   /**
	    * Uses the same day number as getMondayOfThisWeek but moves forward to Sunday. Example: on
	    * a Wednesday, 3, and adding +4 days gives Sunday. On a Sunday, adding 0 keeps today.
	    */
	   public static String getSundayOfThisWeek() {
	    DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		    Calendar c = Calendar.getInstance();
		     int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
		     if (day_of_week == 0)
		      day_of_week = 7;
		     c.add(Calendar.DATE, -day_of_week + 7);
		     return df2.format(c.getTime());
		   } 
	   /**
	    * Sets the day of the month to 1 and formats it as yyyy-MM-dd, which is what the month
	    * button writes into start_date.
	    */
	   public String getFirstOfMonth() { 
	        Calendar cal = Calendar.getInstance(); 
	        cal.setTime(new Date()); 
	        cal.set(Calendar.DAY_OF_MONTH, 1);
	        Date time = cal.getTime();//先转化为date，在转化为string 
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        String sqlDate = df.format(time);
	        return sqlDate;
	    }
	   public String getLastOfMonth() { 
	        Calendar cal = Calendar.getInstance(); 
	        cal.setTime(new Date()); 
	        cal.set(Calendar.DAY_OF_MONTH, 1); 
	        // Rolling the day back from 1 wraps within the same month without changing the month
	        // or year, which lands on the month's last day, for example 30 or 31.
	        cal.roll(Calendar.DAY_OF_MONTH, -1); 
	        Date time = cal.getTime(); 
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        String sqlDate = df.format(time); 
	        return sqlDate;
	    } 
}
