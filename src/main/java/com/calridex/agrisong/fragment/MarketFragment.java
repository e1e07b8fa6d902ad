/*
 * Runs the market home screen as an Android Fragment. At start it may show a one-time guide
 * overlay, checks the network and requests the server's "index" endpoint. A successful reply is
 * parsed with Gson into HomeResult and fills the auto-scrolling banner, four shop tiles and the
 * product grid. A failed reply, or no network, shows an empty view that retries when tapped. The
 * search field opens a dropdown that launches a merchant or product list with the typed keyword.
 * Views are looked up in onActivityCreated, before onStart uses them, and click listeners are
 * wired only once data has arrived.
 */
package com.calridex.agrisong.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.BannerActivity;
import com.calridex.agrisong.CartActivity;
import com.calridex.agrisong.CategoryActivity;
import com.calridex.agrisong.MerchantActivity;
import com.calridex.agrisong.ProductActivity;
import com.calridex.agrisong.R;
import com.calridex.agrisong.ShowMerchantsActivity;
import com.calridex.agrisong.ShowProductsActivity;
import com.calridex.agrisong.adapter.PriceDialogAdapter;
import com.calridex.agrisong.adapter.ProductsGridAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.HomeResult;
import com.calridex.agrisong.bean.PriceInfo;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.CountDownUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.MyAutoScrollViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketFragment extends Fragment{
	private EditText				et_marketfrag_search;
	private ImagePagerAdapter		imageAdapter;
	private ImageButton				ib_market_other, ib_market_category;
	private GridView				gv_products;
	private ProductsGridAdapter		adapter;
	private MyAutoScrollViewPager	vp_banner;
	private View			 		popupView;
	/**
	 * Small menu popup with cart and notice entries; PopupListener shows and hides it.
	 */
	public PopupWindow				popupWindow;
	private	JumpToMerchantListener	toMerchantListener;
	/**
	 * Price and weather popup built from items_pricedialog; dismissing it also hides mengBan.
	 */
	public 			PopupWindow		priceWindow;
	/**
	 * Overlay view that is hidden whenever priceWindow is dismissed.
	 */
	private 		View			mengBan;
	/**
	 * Banner image addresses, index-aligned with carousels: urls[i] is
	 * carousels.get(i).carousel_image.
	 */
	private 		String[]		urls;
	/**
	 * Null until the first successful parse of the index reply; the grid click handler and
	 * toMerchant read it.
	 */
	private 		HomeResult		result;
	private FrameLayout						fl_titleandscroll;
	private 		ImageView		merchant_1, merchant_2, merchant_3, merchant_4;
	// 获取到的Weather相关
	private	View popupDateView;
	private TextView tv_pricedialog_date, tv_pricedialog_temp, tv_pricedialog_cond, tv_marketfrag_empty; 
	private Time time;
	private PriceDialogAdapter priceAdapter;
	private GridView gv_pricedialog;
	private String											temp_weather, cond_weather, date_weather;
	private MyHttpHeader										header;
	private PriceInfo										info;
	private ArrayList<HomeResult.Carousel> carousels;
	private ArrayList<HomeResult.Shop> shops;
	private ArrayList<HomeResult.Product> products;
	/**
	 * One ImageView per carousel, index-aligned with urls; ImagePagerAdapter counts and reuses
	 * these views.
	 */
	private List<ImageView> imageViews;
	private View ll_marketfrag_forlistview;
	private TextView tv_marketfrag_moremerchant, tv_marketfrag_moreproduct;
	private ScrollView sv_homeactivity;
	private View view_home_guide;
	// 打开搜索框
	private LinearLayout ll_search_merchant, ll_search_product;
	private View searchDropdownView;
	public PopupWindow searchDropdownWindow;
	/**
	 * STATUS_MERCHANT and STATUS_PRODUCT select the target list activity in
	 * searchMerchantOrProduct.
	 */
	public static final int STATUS_MERCHANT = 0;
	public static final int STATUS_PRODUCT = 1;
	private int spinner_status = STATUS_MERCHANT;
	/**
	 * Loaded from the "userinfo" preferences key "hasentered" in onStart; false means the guide
	 * overlay has not been shown yet.
	 */
	private boolean hasEntered = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_market, container, false);
        // The four shop tiles come from this fragment's own inflated view; the other views are
        // found through the activity in findViews.
        merchant_1 = (ImageView) v.findViewById(R.id.iv_merchant1);
        merchant_2 = (ImageView) v.findViewById(R.id.iv_merchant2);
        merchant_3 = (ImageView) v.findViewById(R.id.iv_merchant3);
        merchant_4 = (ImageView) v.findViewById(R.id.iv_merchant4);
        // Created here so the shared listener already exists when initData attaches it to all four
        // tiles.
        toMerchantListener = new JumpToMerchantListener();
		return v;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        // The clock uses the GMT+8 zone and is read only once, here; getPriceDialogInfo builds its
        // date string from it later.
        time = new Time("GMT+8");
        time.setToNow();
    }
	
	private void showEmptyContent(boolean isShow){
		// Each branch acts only when the visibility actually changes, so repeated calls do not
		// re-register or clear the retry listener. While shown, tapping the empty text calls
		// getDataFromServer again.
		if(isShow){
			if(tv_marketfrag_empty.getVisibility() == View.GONE){
				tv_marketfrag_empty.setVisibility(View.VISIBLE);
				sv_homeactivity.setVisibility(View.GONE);
				tv_marketfrag_empty.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getDataFromServer();
					}
				});
			}
		} else {
			if(tv_marketfrag_empty.getVisibility() == View.VISIBLE){
				tv_marketfrag_empty.setVisibility(View.GONE);
				sv_homeactivity.setVisibility(View.VISIBLE);
				tv_marketfrag_empty.setOnClickListener(null);
			}
		}
	}
	
	private void getInfoFromCache(){
		hasEntered = SharedPreferenceUtil.getFromCache(getActivity().getApplicationContext(), "userinfo", "hasentered", false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Closes a search dropdown that may still be open when the fragment becomes visible again.
		dismissSearchWindow();
		getInfoFromCache();
		// The flag is saved as soon as the guide is shown, so it appears on one start only, even
		// if it is never tapped.
		if(!hasEntered){
			view_home_guide.setVisibility(View.VISIBLE);
			view_home_guide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
			SharedPreferenceUtil.saveToCache(getActivity(), "userinfo", "hasentered", true);
		}
		// With neither mobile nor Wi-Fi connected, no request is made and the retry view is shown;
		// otherwise the index is reloaded on every start.
		if(!CheckUtil.checkMobile(getActivity()) && !CheckUtil.checkWifi(getActivity())){
			showEmptyContent(true);
		} else {
			Log.e("network", "onActivityCreated " + CheckUtil.checkMobile(getActivity()) + CheckUtil.checkWifi(getActivity()));
			getDataFromServer();
		}
		
    }
	
	private void findViews(){
		// These lookups go through the activity, so they need the fragment's layout attached to
		// the activity's hierarchy, which holds by onActivityCreated.
		fl_titleandscroll = ((FrameLayout)getActivity().findViewById(R.id.fl_titleandscroll));
		mengBan = getActivity().findViewById(R.id.view_mengban);
		et_marketfrag_search = (EditText) getActivity().findViewById(R.id.et_marketfrag_search);
		ib_market_other = (ImageButton) getActivity().findViewById(R.id.ib_market_other);
        ib_market_category = (ImageButton) getActivity().findViewById(R.id.ib_market_category);
        gv_products = (GridView) getActivity().findViewById(R.id.gv_products);
        vp_banner = (MyAutoScrollViewPager) getActivity().findViewById(R.id.vp_banner);
        // The popup layouts are inflated without a parent. The menu and price popups wrap their
        // content, while the search dropdown spans the full width under the field.
        popupView = getActivity().getLayoutInflater().inflate(R.layout.items_other, null);
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupDateView = getActivity().getLayoutInflater().inflate(R.layout.items_pricedialog, null);
        tv_pricedialog_date = (TextView) popupDateView.findViewById(R.id.tv_pricedialog_date);
        tv_pricedialog_temp = (TextView) popupDateView.findViewById(R.id.tv_pricedialog_temp);
        tv_pricedialog_cond = (TextView) popupDateView.findViewById(R.id.tv_pricedialog_cond);
        priceWindow = new PopupWindow(popupDateView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gv_pricedialog = (GridView) popupDateView.findViewById(R.id.gv_pricedialog);
        searchDropdownView = getActivity().getLayoutInflater().inflate(R.layout.view_search_dropdown, null);
        searchDropdownWindow = new PopupWindow(searchDropdownView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sv_homeactivity = (ScrollView) getActivity().findViewById(R.id.sv_marketfrag);
        tv_marketfrag_moremerchant = (TextView) getActivity().findViewById(R.id.tv_marketfrag_moremerchant);
        tv_marketfrag_moreproduct = (TextView) getActivity().findViewById(R.id.tv_marketfrag_moreproduct);
        tv_marketfrag_empty = (TextView) getActivity().findViewById(R.id.tv_marketfrag_empty);
        ll_marketfrag_forlistview = getActivity().findViewById(R.id.ll_marketfrag_forlistview);
        view_home_guide = getActivity().findViewById(R.id.view_home_guide);
	}
	
	private void initData(){
		// Opening the cart requires CheckUtil.checkUser to pass; otherwise the click does nothing
		// here.
		ib_market_other.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!CheckUtil.checkUser(getActivity())){
					return;
				}
				Intent intent = new Intent(getActivity(), CartActivity.class);
				startActivity(intent);
			}
		});
		ib_market_category.setOnClickListener(new JumpToCategoryListener());
		
		et_marketfrag_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				searchDropdownWindow.showAsDropDown(et_marketfrag_search);
			}
		});
		// Every text change reopens the dropdown below the field and copies the typed text into
		// both the merchant row and the product row.
		et_marketfrag_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchDropdownWindow.showAsDropDown(et_marketfrag_search);
				TextView content = (TextView) searchDropdownView.findViewById(R.id.tv_search_content);
				TextView prodContent = (TextView) searchDropdownView.findViewById(R.id.tv_search_prodcontent);
				if(searchDropdownWindow.isShowing()){
					content.setText(s);
					prodContent.setText(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		imageAdapter = new ImagePagerAdapter();
		gv_products.setFocusable(false);
		gv_products.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position indexes result.products directly, so this works because the
				// grid adapter is built from that same list in the same order.
				toProduct(result.products.get(position).id);
			}
		});
		merchant_1.setOnClickListener(toMerchantListener);
		merchant_2.setOnClickListener(toMerchantListener);
		merchant_3.setOnClickListener(toMerchantListener);
		merchant_4.setOnClickListener(toMerchantListener);
		
		// Each dropdown row starts its search and then closes the dropdown.
		ll_search_merchant = (LinearLayout) searchDropdownView.findViewById(R.id.ll_search_merchant);
		ll_search_product = (LinearLayout) searchDropdownView.findViewById(R.id.ll_search_product);
		ll_search_merchant.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchMerchantOrProduct(STATUS_MERCHANT);
				searchDropdownWindow.dismiss();
			}
		});
		ll_search_product.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchMerchantOrProduct(STATUS_PRODUCT);
				searchDropdownWindow.dismiss();
			}
		});
		MoreDetailListener moreDetailListener = new MoreDetailListener();
		tv_marketfrag_moremerchant.setOnClickListener(moreDetailListener);
		tv_marketfrag_moreproduct.setOnClickListener(moreDetailListener);
		processPopupWindows();
	}
	
	class MoreDetailListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			// Neither branch adds a "keyword" extra, unlike searchMerchantOrProduct, so these
			// links open the lists without the search text.
			Intent intent = null;
			switch (view.getId()) {
			case R.id.tv_marketfrag_moremerchant:
				intent = new Intent(getActivity(), ShowMerchantsActivity.class);
				break;
			case R.id.tv_marketfrag_moreproduct:
				intent = new Intent(getActivity(), ShowProductsActivity.class);
				break;
			default:
				break;
			}
			startActivity(intent);
		}
	}
	
	class JumpToCategoryListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			// The switch has no effect: every click on this listener opens CategoryActivity.
			switch (view.getId()) {
			case R.id.ib_market_category:
				break;
			default:
				break;
			}
			Intent intent = new Intent(getActivity(), CategoryActivity.class);
			startActivity(intent);
		}
	}
	
	class SearchListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Always searches products with the current field text.
			searchMerchantOrProduct(STATUS_PRODUCT);
		}
	}
	
	class JumpToMerchantListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			toMerchant(view);
		}
		
	}
	
	/**
	 * Runs two requests in a chain. The weather request sends an Authorization header of the form
	 * "Bearer{token}", and only its success starts the price request, which sends no header. A
	 * JSON error in the weather reply is printed and skipped, so the price request still goes out.
	 * The price reply is parsed by Gson into info.
	 */
	private void getPriceDialogInfo() {
		if(getActivity() != null){
			header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication)getActivity().getApplication()).token	+ "}");
			String weatherUrl = Urlparams.API_URL + "weather/" + Urlparams.LATIDUDE + "," + Urlparams.LONGITUDE;
			((MyApplication)getActivity().getApplication()).getClient().get(getActivity(), weatherUrl, new Header[] { header }, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(getActivity() != null){
						Log.e("weather", "onSuccess " + new String(responseBody));
						try {
							// Reads "temprature", "cond", "dir" and "city" from "weather_info".
							// The condition becomes cond, a space, then dir; for example cond
							// "Sunny" and dir "N" give "Sunny N".
							JSONObject weatherinfo = new JSONObject(new String(responseBody)).getJSONObject("weather_info");
							temp_weather = weatherinfo.getString("temprature");
							cond_weather = weatherinfo.getString("cond");
							cond_weather = cond_weather +  " " + weatherinfo.getString("dir");
							// Time.month is zero-based
							date_weather = time.year + "年" + (time.month + 1) + "月" + time.monthDay + "日" + weatherinfo.getString("city");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String priceUrl = Urlparams.API_URL + "price/" + Urlparams.LATIDUDE + "," + Urlparams.LONGITUDE;
						Log.e("priceUrl", "onSuccess " + priceUrl);
						((MyApplication)getActivity().getApplication()).getClient().get(priceUrl, new AsyncHttpResponseHandler() {
		
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								Log.e("price", "onSuccess " + new String(responseBody));
								Gson gson = new Gson();
								info = gson.fromJson(new String(responseBody), PriceInfo.class);
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								
							}
						});
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}
			});
		}
		
	}
	
	private void processPopupWindows() {
		TextView tv_cart = (TextView) popupView.findViewById(R.id.tv_cart);
		TextView tv_notice = (TextView) popupView.findViewById(R.id.tv_notice);
		
		// The cart entry checks login first, then opens the cart and closes the menu; the notice
		// entry closes the menu before it starts its activity.
		tv_cart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!CheckUtil.checkUser(getActivity())){
					return;
				}
				Intent cartintent = new Intent(getActivity(), CartActivity.class);
				startActivity(cartintent);
				dismissPopWindow();
			}
		});
		tv_notice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopWindow();
				Intent noticeintent = new Intent(getActivity(), NeighborActivity.class);
				startActivity(noticeintent);
			}
		});
		
		priceWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				mengBan.setVisibility(View.GONE);
			}
		});
		// Tapping anywhere on the price dialog's root layout closes it, which in turn hides
		// mengBan through the dismiss listener above.
		LinearLayout ll = (LinearLayout) popupDateView.findViewById(R.id.ll_pricedialog);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPriceDialog();
			}
		});
	}
	
	public void dismissPriceDialog() {
		// Dismisses only when the popup is showing; dismissPopWindow instead guards on null, and
		// dismissSearchWindow needs findViews to have created the window first.
		if (priceWindow.isShowing()) {
			priceWindow.dismiss();
		}
	}
	
	public void dismissPopWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	
	public void dismissSearchWindow() {
		if(searchDropdownWindow.isShowing()){
			searchDropdownWindow.dismiss();
		}
	}
	
	public void searchMerchantOrProduct(int status){
		Intent intent = new Intent();
		// The keyword is the raw field text and may be empty. An unknown status starts no
		// activity, but the dropdown is still dismissed.
		intent.putExtra("keyword", et_marketfrag_search.getText().toString());
		switch (status) {
		case STATUS_MERCHANT:
			intent.setClass(getActivity(), ShowMerchantsActivity.class);
			startActivity(intent);
			break;
		case STATUS_PRODUCT:
			intent.setClass(getActivity(), ShowProductsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		dismissSearchWindow();
	}
	
	/**
	 * 广告banner按钮组件
	 */
	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// imageViews is set only in getDataFromServer, before this adapter is attached to the
			// pager, so the count equals the number of carousels.
			return imageViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity is enough to
			// match a page to its view.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Reuses the prebuilt view for this position, loads urls[position] into it, and opens
			// BannerActivity with the matching carousel_url on tap.
			ImageView currentView = imageViews.get(position);
			container.addView(currentView);
			ImageLoader.getInstance().displayImage(urls[position], currentView);
			currentView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), BannerActivity.class);
					intent.putExtra("url", carousels.get(position).carousel_url);
					startActivity(intent);
				}
			});
			return currentView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view from the pager; it stays in imageViews and is added again
			// when the page comes back.
			container.removeView((View)object);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops banner auto-scrolling while the fragment is paused; onResume restarts it if the
		// pager was found.
		vp_banner.stopAutoScroll();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(vp_banner != null)
			vp_banner.startAutoScroll();
	}
	
	public void getDataFromServer() {
		String url = Urlparams.API_URL + "index";
		((MyApplication)getActivity().getApplication()).getClient().get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Responses that arrive after the fragment has left its activity are ignored.
				if(getActivity() != null){
					Log.e("index", "onSuccess: " + statusCode + " :: " + new String(responseBody));
					Gson gson = new Gson();
					try {
						// A malformed reply shows a toast and returns early, leaving the screen
						// and any earlier result as they were.
						result = gson.fromJson(new String(responseBody), HomeResult.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "获取首页信息失败", Toast.LENGTH_SHORT).show();
						return;
					}
					// Listeners are wired here, after data arrives, so taps on the grid, tiles and
					// banner can rely on result being set.
					showEmptyContent(false);
					initData();
					carousels = result.carousels;
					shops = result.shops;
					products = result.products;
					urls = new String[carousels.size()];
					// Builds urls and imageViews with one entry per carousel, at the same indexes;
					// the adapter uses those indexes for both the image and the tap target.
					for(int i = 0; i < carousels.size(); i ++ ){
						urls[i] = carousels.get(i).carousel_image;
					}
					imageViews = new ArrayList<>();
					for (int i = 0; i < carousels.size(); i ++ ) {
						ImageView imageView = new ImageView(getActivity());
						imageView.setScaleType(ScaleType.FIT_XY);
						imageViews.add(imageView);
					}
					vp_banner.setAdapter(imageAdapter);
					// The banner advances every 3000 ms.
					vp_banner.setInterval(3000);
					vp_banner.startAutoScroll();
					/**
					 * banner 下方图片展示商铺图片
					 */
					if(shops.size() > 3){
						ImageLoader.getInstance().displayImage(shops.get(0).thumbnail, merchant_1);
						ImageLoader.getInstance().displayImage(shops.get(1).thumbnail, merchant_2);
						ImageLoader.getInstance().displayImage(shops.get(2).thumbnail, merchant_3);
						ImageLoader.getInstance().displayImage(shops.get(3).thumbnail, merchant_4);
					}
					
					ViewGroup.LayoutParams params = gv_products.getLayoutParams();
					// The grid takes whatever height ll_marketfrag_forlistview has when the reply
					// arrives, so the grid's height comes from that placeholder layout rather than
					// from the number of items.
					params.height = ll_marketfrag_forlistview.getHeight();
					gv_products.setLayoutParams(params);
					
					adapter = new ProductsGridAdapter(getActivity(), products);
					gv_products.setAdapter(adapter);
					
					
				}
				
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On network failure, a toast is shown and the retry view replaces the content,
				// but only while the fragment is still attached.
				if(getActivity() != null){
					Toast.makeText(getActivity(), "获取首页信息失败", Toast.LENGTH_SHORT).show();
					showEmptyContent(true);
				}
			}
			
		});
	} 
	private void toMerchant(View view) {
		Intent intent = new Intent(getActivity(), MerchantActivity.class);
		// "merchant" carries the tapped view's id, and "id" carries the shop id. An unknown view
		// sends no "id" extra. The tiles show shops only when there are more than three, and
		// open nothing otherwise.
		if(result.shops.size() < 4){
			return;
		}
		intent.putExtra("merchant", view.getId());
		switch (view.getId()) {
		case R.id.iv_merchant1:
			intent.putExtra("id", result.shops.get(0).id);
			break;
		case R.id.iv_merchant2:
			intent.putExtra("id", result.shops.get(1).id);
			break;
		case R.id.iv_merchant3:
			intent.putExtra("id", result.shops.get(2).id);
			break;
		case R.id.iv_merchant4:
			intent.putExtra("id", result.shops.get(3).id);
			break;
		default:
			break;
		}
		startActivity(intent);
	}
	private void toProduct(int id) {
		Intent intent = new Intent(getActivity(), ProductActivity.class);
		// The product id goes to ProductActivity as the int extra "id".
		intent.putExtra("id", id);
		startActivity(intent);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onStop() {
		super.onStop();
		// The adapter exists only after a successful load; each countdown it holds is cancelled
		// when the fragment stops.
		if(adapter != null){
			for (CountDownUtil util : adapter.getCountDownUtil()) {
				util.cancel();
			}
		}
	}
	
	class PopupListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Toggles the menu popup. It is placed relative to the screen centre, shifted 100 dp
			// right and 192 dp up, with dp values converted by Pixels.Dp2Px.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(v, Gravity.CENTER, Pixels.Dp2Px(getActivity(), 100f), Pixels.Dp2Px(getActivity(), -192f));
			}
		}
	}
}
