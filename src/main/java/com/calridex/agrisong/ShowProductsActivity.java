/*
 * Shows a grid of products matching a search keyword and lets the user re-sort it, open an item,
 * switch to a merchant search, or open a small menu that leads to the cart or the market home
 * page. The query state lives in the keyword, order_by and direction fields. The sort buttons, the
 * search button and onStart change that state and then call getDataFromServer, which fetches page
 * 1 and replaces the grid adapter. Each new adapter stops the countdowns of the one it replaces,
 * and onStop stops those of the current one, so the countdowns of earlier lists do not keep
 * running.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.ProductsGridAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.HomeResult;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.CountDownUtil;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.NestRadioGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShowProductsActivity extends BaseActivity {
	private ImageButton ib_category_back;
	private ImageButton ib_category_other;
	private View popupView;
	private PopupWindow popupWindow;
	private NestRadioGroup rg_products_info;
	private RadioButton rb_products_price;
	private EditText et_title_search;
	private GridView gv_showproducts;
	/**
	 * Products of the last successful response, which is also the list handed to the adapter, so
	 * grid positions index straight into it.
	 */
	private ArrayList<HomeResult.Product> resultList;
	private ProductsGridAdapter adapter;
	private Button bt_title_search;
	/**
	 * Spinner index: 0 means merchant search, 1 means product search; any other value makes the
	 * search button do nothing.
	 */
	private int spinner_status;
	/**
	 * Sort field and direction sent with every query; onCreate starts them at created_at/desc and
	 * the radio group or the price button changes them.
	 */
	private String order_by;
	private String direction;
	private ImageView iv_products_triangle;
	private View.OnClickListener onClickListener;
	/**
	 * Direction the next price click applies: false gives desc and true gives asc, and each click
	 * flips it.
	 */
	private boolean is_asc=false;
	/**
	 * Starts as the "keyword" extra and is replaced by the search box text on each search; null is
	 * sent as an empty keyword.
	 */
	private String keyword;
	private Spinner sp_home;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		keyword = getIntent().getStringExtra("keyword");
		order_by="created_at";
		direction="desc";
		popupView = getLayoutInflater().inflate(
				R.layout.items_other_gotomarket, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ib_category_back = (ImageButton) findViewById(R.id.ib_product_back);
		ib_category_other = (ImageButton) findViewById(R.id.ib_product_other);
		ib_category_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ib_category_other.setOnClickListener(new PopupListener());
		processPopupWindows();
		rg_products_info = (NestRadioGroup)findViewById(R.id.rg_products_info);
		rb_products_price = (RadioButton)findViewById(R.id.rb_products_price);
		iv_products_triangle = (ImageView)findViewById(R.id.iv_products_triangle);
		et_title_search = (EditText)findViewById(R.id.et_title_search);
		bt_title_search = (Button)findViewById(R.id.bt_title_search);
		// The box starts with the incoming keyword, so pressing search without typing repeats the
		// same query.
		et_title_search.setText(keyword);
		bt_title_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchMerchantOrProduct(spinner_status);
			}
		});
		gv_showproducts = (GridView) findViewById(R.id.gv_showproducts);
		gv_showproducts.setOnItemClickListener(new ProductsItemClickListener());
		sp_home = (Spinner) findViewById(R.id.sp_title_option);
		ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(this,
				R.array.category, R.layout.items_spinner);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_home.setAdapter(adapterSpinner);
		sp_home.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
									   int i, long l) {
				// Only records the choice; nothing is searched until the search button is pressed.
				spinner_status = i;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Index 1 makes product search the default, which searchMerchantOrProduct handles by
		// reloading this grid.
		sp_home.setSelection(1);
		rg_products_info.setOnCheckedChangeListener(new ProductsCheckedListener());
		// Checking the default button runs its branch in ProductsCheckedListener, which sets
		// created_at/desc and starts a query.
		rg_products_info.check(R.id.rb_products_default);
		// Kept in a field so ProductsCheckedListener can attach it to the price button only while
		// that button is checked.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processPriceButton();
			}
		};
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible again, so returning from a product page
		// reloads the list with the current sort and keyword.
		getDataFromServer();
	}
	private void getDataFromServer() {
		// Always asks for page 1 and sends the stored location; the keyword is not part of this
		// string but goes as a request parameter.
		String url= Urlparams.API_URL+"search/products?"
				+"order_by="+order_by +"&direction="+direction+"&page=1"
				+"&longtitude="+Urlparams.LONGITUDE+"&latitude="+Urlparams.LATIDUDE;
		Log.e("productsurl",url);
		MyApplication myApplication = (MyApplication) getApplication();
		AsyncHttpClient client = myApplication.getClient();
		// The keyword goes as a parameter, which the client encodes.
		client.get(url,new RequestParams("keyword", keyword==null ?"" :keyword),new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				Type listType = new TypeToken<ArrayList<HomeResult.Product>>() {
				}.getType();
				Gson gson = new Gson();
				// The body is parsed as a JSON array of products and replaces the previous list.
				resultList = gson.fromJson(new String(bytes),listType);
				// Before replacing the adapter, all countdowns of the old one are cancelled;
				// without this its timers would keep running on a list that is no longer shown.
				if(adapter!=null){
					for(CountDownUtil c:adapter.getCountDownUtil()){
						c.cancel();
					}
				}
				 adapter = new ProductsGridAdapter(ShowProductsActivity.this, resultList);
				gv_showproducts.setAdapter(adapter);
			}
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// On failure the grid and resultList keep the previous results.
				Toast.makeText(ShowProductsActivity.this,"连接服务器失败",Toast.LENGTH_SHORT).show();
			}
		});
	}
	//给进入商城页面的弹出页加点击listener
	private void processPopupWindows(){

		TextView tv_cart=(TextView)popupView.findViewById(R.id.tv_cart);
		TextView tv_notice=(TextView)popupView.findViewById(R.id.tv_notice);

		tv_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cart opens only when the user check passes; otherwise the popup stays open.
				if(CheckUtil.checkUser(ShowProductsActivity.this)){
					Toast.makeText(ShowProductsActivity.this,"购物车",Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(ShowProductsActivity.this,CartActivity.class);
					startActivity(intent);
					dismissPopWindow();
				}
			}
		});
		tv_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ShowProductsActivity.this,"商城首页",Toast.LENGTH_SHORT).show();
				dismissPopWindow();

				Intent intent = new Intent(ShowProductsActivity.this, HomeActivity.class);

				startActivity(intent);
			}
		});


	}
	//点击价格按钮的方法
	private void processPriceButton(){
		// Price sorting is driven by clicks on the price button, and each click flips the
		// direction: with is_asc false the first click sends price/desc, the second sends
		// price/asc, and the third sends desc again.
		order_by="price";
		String state;
		if(is_asc){
			direction = "asc";
			state="升序";
			iv_products_triangle.setImageResource(R.drawable.ico_triangle_rotate);
		}else {
			direction="desc";
			state="降序";
			iv_products_triangle.setImageResource(R.drawable.ico_triangle);
		}
		// Flipped only after direction has been chosen, so the value tested above is the one this
		// click applies.
		is_asc=!is_asc;
		Log.e("direction","process"+direction);
		getDataFromServer();
		Toast.makeText(this,state,Toast.LENGTH_SHORT).show();
	}
	public void dismissPopWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	//用spinner来判断进行商品查找或是商家查找
	public void searchMerchantOrProduct(int status){
		Intent intent=new Intent();
		intent.putExtra("keyword", et_title_search.getText().toString());
		// Stored before the switch so a product search sends the new text and a later onStart
		// reload keeps it.
		keyword=et_title_search.getText().toString();
		// Case 0 hands the keyword to the merchant screen and closes this one; case 1 reloads this
		// grid in place.
		switch (status){
			case 0: intent.setClass(this,ShowMerchantsActivity.class);
				startActivity(intent);
				finish();break;
			case 1: //商品查找
				getDataFromServer();
				break;
		}
	}

	/**
	 * Cancels the countdowns of the current adapter. Those of earlier adapters were cancelled when
	 * a later response replaced them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(adapter!=null){
			for(CountDownUtil c:adapter.getCountDownUtil()){
				c.cancel();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	//给更多页面设置点击事件的listener
	class PopupListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The same button opens and closes the popup.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// The popup is placed relative to the screen centre, 100dp to the right and 192dp
				// up, with both offsets converted to pixels for this device.
				popupWindow.showAtLocation(v, Gravity.CENTER,Pixels.Dp2Px(ShowProductsActivity.this,100f),
						Pixels.Dp2Px(ShowProductsActivity.this, -192f));
			}
		}
	}
	//gridView在每个item被选中后，跳转到商品详情页面的listener
	class ProductsItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ShowProductsActivity.this,ProductActivity.class);
			// The position indexes resultList, the list the current adapter was built from.
			intent.putExtra("id",resultList.get(position).id);
			startActivity(intent);
		}
	}
	class ProductsCheckedListener implements NestRadioGroup.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(NestRadioGroup group, int checkedId) {
			switch (checkedId){
				case R.id.rb_products_default:
					// Leaving the price option removes its click listener, so clicks on that
					// button no longer re-sort.
					rb_products_price.setOnClickListener(null);
					order_by="created_at";
					direction="desc";
					getDataFromServer();
					break;
				case R.id.rb_products_price:
					// Choosing price sends no query by itself; the sort is applied by clicks
					// through onClickListener.
					rb_products_price.setOnClickListener(onClickListener);
					break;
				case R.id.rb_products_discountfirst:
					rb_products_price.setOnClickListener(null);
					// Discount-first always sorts descending and reloads at once.
					order_by="discount";
					direction="desc";
					getDataFromServer();
					break;
			}
			Log.e("direction",direction);
		}
	}
}
