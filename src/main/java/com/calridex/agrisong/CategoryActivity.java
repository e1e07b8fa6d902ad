/*
 * Shows a two-pane category browser: the left list holds top-level categories fetched from the
 * server, and the right list holds the subtree of the selected category, where each child row
 * carries a grid of its own children that opens a product search. onCreate starts both requests,
 * the top-level list and the subtree for code "1_1", and each success callback parses JSON with
 * Gson and only then attaches its adapter. Shared state links the parts: mMenus and resultList
 * feed the left adapter and ItemClick, subCategory feeds the right adapter, and selectedPosition
 * decides which left row is highlighted. The search field opens a dropdown offering a merchant or
 * a product search, both passing the typed text as "keyword", and a second popup offers the cart
 * and home pages.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.SubCategoryGridAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.CategoryResult;
import com.calridex.agrisong.bean.SubCategory;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.CategoryListView;
import com.calridex.agrisong.view.ProductsGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseActivity {

	/**
	 * Index of the highlighted left row; only ItemClick changes it, and only to an index below
	 * mMenus.length, so getView can read mMenus[selectedPosition] without a bounds check.
	 */
	private int selectedPosition = 0;
	/**
	 * Category names in the same order as resultList; null until the first request succeeds, so
	 * the left adapter and ItemClick can only work after that.
	 */
	private String[] mMenus;
	private CategoryListView mListView1;
	private CategoryListView mListView2;

	private CategoryAdapter adapterLeft;
	private CategoryProductsAdapter adapterRight;
	private List<ImageView> imgViewList = new ArrayList<ImageView>();
	private View popupView;
	private PopupWindow popupWindow;
	private ImageButton ib_category_back, ib_category_other;

	private String getCategoryUrl;

	/**
	 * Parsed top-level categories; element i supplies the code sent for the subtree when left row
	 * i is clicked.
	 */
	private ArrayList<CategoryResult> resultList;
	private Button bt_category_search;
	private EditText et_category_search;
	private View searchDropdownView;
	private PopupWindow searchDropdownWindow;
	private LinearLayout ll_search_merchant, ll_search_product;
	
	/**
	 * Latest parsed subtree; each successful request replaces it, and CategoryProductsAdapter
	 * reads it on every bind.
	 */
	private SubCategory subCategory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		// Both requests start before the list views are looked up; their callbacks use mListView1
		// and mListView2, which works because the handlers deliver results later on this main
		// thread, after onCreate has assigned the fields.
		getDataFromServer();
		getSubCategoryFromServer(0, "1_1");
		popupView = getLayoutInflater().inflate(
				R.layout.items_other_gotomarket, null);
		popupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		ib_category_back = (ImageButton) this
				.findViewById(R.id.ib_category_back);
		ib_category_other = (ImageButton) this
				.findViewById(R.id.ib_category_other);

		ib_category_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CategoryActivity.this.finish();

			}
		});
		// The same listener both shows and hides the cart/home menu.
		ib_category_other.setOnClickListener(new PopupListener());
		
		et_category_search = (EditText) findViewById(R.id.et_category_search);
		searchDropdownView = getLayoutInflater().inflate(
				R.layout.view_search_dropdown, null);
		// Full-width dropdown placed under the search field, with one row for a merchant search
		// and one for a product search.
		searchDropdownWindow = new PopupWindow(searchDropdownView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		RelativeLayout rl_search_content = (RelativeLayout) searchDropdownView
				.findViewById(R.id.rl_search_content);
		ll_search_merchant = (LinearLayout) searchDropdownView
				.findViewById(R.id.ll_search_merchant);
		ll_search_product = (LinearLayout) searchDropdownView
				.findViewById(R.id.ll_search_product);
		ll_search_merchant.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 搜索商家
				searchMerchantOrProduct(0);
				searchDropdownWindow.dismiss();
			}
		});

		ll_search_product.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转至搜索商品结果页面
				searchMerchantOrProduct(1);
				searchDropdownWindow.dismiss();

			}
		});
		mListView1 = (CategoryListView) findViewById(R.id.list1);
		mListView2 = (CategoryListView) findViewById(R.id.list2);

		// Adapters are created here but attached only in the request callbacks, once their data
		// exists.
		adapterLeft = new CategoryAdapter();
		adapterRight = new CategoryProductsAdapter();
		// Must run after the views above are found, since it registers listeners on
		// et_category_search and mListView1.
		initData();
		processPopupWindows();
	}

	private void initData() {
		et_category_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				searchDropdownWindow.showAsDropDown(et_category_search);
			}
		});

		et_category_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit shows the dropdown again, then copies the current text into both rows
				// so the user sees the keyword each search will use.
				searchDropdownWindow.showAsDropDown(et_category_search);
				TextView tv_search_content = (TextView) searchDropdownView
						.findViewById(R.id.tv_search_content);
				TextView tv_search_prodcontent = (TextView) searchDropdownView
						.findViewById(R.id.tv_search_prodcontent);
				if (searchDropdownWindow.isShowing()) {
					tv_search_content.setText(s);
					tv_search_prodcontent.setText(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mListView1.setOnItemClickListener(new ItemClick());
	}

	/**
	 * popupwindow上控件的监听
	 */
	private void processPopupWindows() {
		TextView tv_cart = (TextView) popupView.findViewById(R.id.tv_cart);
		TextView tv_notice = (TextView) popupView.findViewById(R.id.tv_notice);
		tv_cart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 进入购物车页面
				Toast.makeText(CategoryActivity.this, "购物车", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(CategoryActivity.this,
						CartActivity.class);
				startActivity(intent);
				dismissPopWindow();

			}
		});
		tv_notice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(CategoryActivity.this, "商城首页", Toast.LENGTH_SHORT)
						.show();
				dismissPopWindow();
				Intent intent = new Intent(CategoryActivity.this,
						HomeActivity.class);
				startActivity(intent);
			}
		});

	}

	/*
	 * 从服务器获取到一级分类的json数据
	 */
	public void getDataFromServer() {
		// The top-level list comes from API_URL plus "product_categories".
		getCategoryUrl = Urlparams.API_URL + "product_categories";
		((MyApplication) getApplication()).getClient().get(getCategoryUrl,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Type listType = new TypeToken<ArrayList<CategoryResult>>() {
						}.getType();
						Gson gson = new Gson();
						resultList = gson.fromJson(new String(responseBody),
								listType);
						// For example, a response with three categories gives mMenus of length 3,
						// holding their names in response order.
						mMenus = new String[resultList.size()];
						for (int i = 0; i < mMenus.length; i++) {
							mMenus[i] = resultList.get(i).name;
							Log.e("TAG", "onSuccess " + resultList.get(i).toString());
						}
						// The adapter is attached only here, once mMenus exists. On failure, or
						// before the response arrives, the left list has no adapter and shows
						// nothing; a failure is told in a toast.
						mListView1.setAdapter(adapterLeft);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(CategoryActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	// 0代表搜索商家 1代表搜索商品
	public void searchMerchantOrProduct(int status) {
		Intent intent = new Intent();
		intent.putExtra("keyword", et_category_search.getText().toString());
		// 0 opens the merchant results and 1 the product results; any other value starts nothing
		// but still closes the dropdown.
		switch (status) {
		case 0:
			intent.setClass(this, ShowMerchantsActivity.class);
			startActivity(intent);
			break;
		case 1:
			intent.setClass(this, ShowProductsActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

		// Dismisses only when showing, so a caller that also dismisses the window does no harm.
		dismissSearchWindow();
	}

	public void dismissSearchWindow() {
		if (searchDropdownWindow.isShowing()) {
			searchDropdownWindow.dismiss();
		}
	}

	public void dismissPopWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/*
	 * 从服务器获取二级分类的数据列表
	 */
	public void getSubCategoryFromServer(int position, String subCode) {
		// For example, subCode "1_1" gives API_URL + "categories/1_1/sub_tree".
		String getSubCategoryUrl = Urlparams.API_URL + "categories"
				+ "/" + subCode +"/sub_tree";
		((MyApplication) getApplication()).getClient().get(getSubCategoryUrl,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Gson gson = new Gson();
						subCategory = gson.fromJson(new String(responseBody),
								SubCategory.class);
						// Setting the adapter again on each success makes the right list rebuild
						// its rows from the new subCategory.
						mListView2.setAdapter(adapterRight);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The right list is emptied so it shows no items of another category.
						mListView2.setAdapter(null);
						Toast.makeText(CategoryActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 左侧ListView的adapter
	 * 
	 */
	class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// 末尾多出三个空白项
			return mMenus.length + 3;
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
			View v = null;
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is offered; otherwise the stored
			// holder is reused, so every field must be reset below.
			if (convertView == null) {
				v = View.inflate(CategoryActivity.this,
						R.layout.items_categoryleft, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_categoryleft_name = (TextView) v
						.findViewById(R.id.tv_categoryleft_name);
				viewHolder.iv_categoryleft_triangle = (ImageView) v
						.findViewById(R.id.iv_categoryleft_triangle);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			// The selected row gets the triangle and the highlight color; all other rows clear the
			// image with resource 0, since a recycled view may still carry the triangle.
			if (position == selectedPosition) {
				viewHolder.iv_categoryleft_triangle
						.setImageResource(R.drawable.category_triangle);
				viewHolder.tv_categoryleft_name.setText(mMenus[position]);
				viewHolder.tv_categoryleft_name
						.setTextColor(getResources().getColor(
								R.color.text_home));
			} else {
				// Padding rows past the last category get empty text instead of reading beyond
				// mMenus.
				if (position >= mMenus.length) {
					viewHolder.tv_categoryleft_name.setText("");
				} else {
					viewHolder.tv_categoryleft_name.setText(mMenus[position]);
				}
				viewHolder.iv_categoryleft_triangle.setImageResource(0);
				viewHolder.tv_categoryleft_name
						.setTextColor(getResources().getColor(
								R.color.text_grid_gray));
			}
			return v;
		}

		class ViewHolder {
			TextView tv_categoryleft_name;
			ImageView iv_categoryleft_triangle;
		}
	}

	/**
	 * 右侧ListView的Adapter
	 * 
	 */
	class CategoryProductsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A subtree without children gives an empty list; subCategory itself is non-null here
			// because this adapter is attached only after a successful parse.
			return subCategory.children == null? 0:subCategory.children.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder viewHolder;
			// The second-level group for this row; its children become the grid cells.
			final SubCategory third = subCategory.children.get(position);
			
			Log.e("result1", third.toString());
			if (convertView == null) {
				v = View.inflate(CategoryActivity.this,
						R.layout.items_categoryproducts, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_categoryprod_title = (TextView) v
						.findViewById(R.id.tv_categoryprod_title);
				viewHolder.gv_categoryprod_sub = (ProductsGridView) v
						.findViewById(R.id.gv_categoryprod_sub);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			viewHolder.tv_categoryprod_title.setText(third.name);
			// A new grid adapter is built on every bind, so a recycled row never keeps another
			// group's cells.
			SubCategoryGridAdapter adapter = new SubCategoryGridAdapter(
					CategoryActivity.this, third.children);
			viewHolder.gv_categoryprod_sub.setAdapter(adapter);
			viewHolder.gv_categoryprod_sub
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(
								AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent();
							// This position is the grid cell's index, shadowing the row position,
							// so it selects from third.children; that child's name becomes the
							// search keyword.
							intent.putExtra("keyword", third.children.get(position).name);
							intent.setClass(CategoryActivity.this, ShowProductsActivity.class);
							startActivity(intent);
						}
					});
			return v;
		}

		class ViewHolder {
			public ProductsGridView gv_categoryprod_sub;
			public TextView tv_categoryprod_title;
		}
	}

	/**
	 * 一级分类监听
	 * 
	 */
	private class ItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clicks on the padding rows, and on any row before mMenus exists, do nothing.
			if (position < mMenus.length) {
				selectedPosition = position;
				// Invalidating the left list redraws every row, which moves the triangle and the
				// color to the new selection.
				adapterLeft.notifyDataSetInvalidated();
				// The right list shows the old subtree until this request answers; a failure
				// clears it.
				getSubCategoryFromServer(position, resultList.get(position).code);
			}
		}
	};

	/**
	 * 弹出购物车和商城首页跳转菜单
	 */
	class PopupListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Toggles the menu, placing it 100 dp right and 192 dp up from the center of the
			// window that holds the button.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(v, Gravity.CENTER,
						Pixels.Dp2Px(CategoryActivity.this, 100),
						Pixels.Dp2Px(CategoryActivity.this, -192));
			}
		}

	}
}
