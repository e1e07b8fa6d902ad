/*
 * Lets a user rate and review each product of an order that has not yet been reviewed, sending
 * each review on its own. onCreate reads the serialized order from the intent and keeps the
 * products in its first item group whose commented flag is false. It inflates one row per such
 * product into a vertical list. Rows are matched to the per-row arrays and lists (types,
 * anonymous, et_contents, prodViews, uncommentedProducts) by storing the row index as the tag on
 * each row's radio group, checkbox and commit button. The listeners read that tag to find their
 * slot, and commitComment hides a row once the server accepts its review, closing the screen when
 * every row is hidden.
 */
package com.calridex.agrisong;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.CartProduct;
import com.calridex.agrisong.bean.OrdersResult;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemarkActivity extends BaseActivity {

	private OrdersResult.Order order;
	private ArrayList<CartProduct> uncommentedProducts;
	private ArrayList<View> prodViews;
	/**
	 * These view fields are reassigned on every loop pass in onCreate, so afterwards they refer
	 * only to the last row inflated; per-row access goes through prodViews and et_contents.
	 */
	private ImageView iv_remark_icon;
	private TextView tv_remark_prodname;
	private TextView tv_remark_price;
	/**
	 * One EditText per row, in the same order as uncommentedProducts and prodViews.
	 */
	private ArrayList<EditText> et_contents;
	private RadioGroup rg_remark_choose;
	/**
	 * Per-row rating code: 0 for good, 1 for normal, 2 for bad, written by
	 * CommentTypeCheckListener.
	 */
	private int[] types;
	/**
	 * Per-row flag, 1 while the row's anonymous box is checked and 0 otherwise, sent as the
	 * anoymous parameter.
	 */
	private int[] anonymous;
	private EditText et_remark_content;
	private CheckBox cb_remark_anonymous;
	private CommentTypeCheckListener listener;
	private CommitRemarkClickListener commitListener;
	private Button bt_remark_commit;
	private int id;
	private LinearLayout ll_remark_products;
	private ImageButton ib_remark_back;
	private MyHttpHeader header;
	private AnonymousCheckListner anonymousCheckListner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remark);
		order = (OrdersResult.Order) getIntent().getSerializableExtra("order");
		id = 0;
		// Both arrays are sized from the full first product list before filtering, so they have at
		// least as many slots as there are rows.
		types = new int[order.product_items.get(0).product_items.size()];
		anonymous = new int[types.length];
		et_contents = new ArrayList<EditText>();
		prodViews = new ArrayList<View>();
		uncommentedProducts = new ArrayList<CartProduct>();
		listener = new CommentTypeCheckListener();
		anonymousCheckListner= new AnonymousCheckListner();
		commitListener = new CommitRemarkClickListener();
		// The Authorization header is built once from the application's token and sent with every
		// comment post.
		header = new MyHttpHeader("Authorization","Bearer{"+((MyApplication)getApplication()).token+"}");

		ib_remark_back = (ImageButton) findViewById(R.id.ib_remark_back);
		ib_remark_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemarkActivity.this.finish();
			}
		});

		ll_remark_products = (LinearLayout) findViewById(R.id.ll_remark_products);

		if(order != null) {
			// Only the first entry of product_items is read, and products already marked commented
			// get no row.
			for (CartProduct p : order.product_items.get(0).product_items) {
				if(p.commented == false) {
					uncommentedProducts.add(p);
				}
			}

			for (int i = 0;i < uncommentedProducts.size();i++) {
				View prodView = getLayoutInflater().inflate(R.layout.items_remarkprod,null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0,0,0,Pixels.Dp2Px(this,10));//设置10dp间距
				prodView.setLayoutParams(params);
				rg_remark_choose = (RadioGroup) prodView.findViewById(R.id.rg_remark_choose);
				cb_remark_anonymous = (CheckBox) prodView.findViewById(R.id.cb_remark_anonymous);
				et_remark_content = (EditText) prodView.findViewById(R.id.et_remark_content);
				bt_remark_commit = (Button) prodView.findViewById(R.id.bt_remark_commit);

				iv_remark_icon = (ImageView) prodView.findViewById(R.id.iv_remark_icon);
				tv_remark_prodname = (TextView) prodView.findViewById(R.id.tv_remark_prodname);
				tv_remark_price = (TextView) prodView.findViewById(R.id.tv_remark_price);
				tv_remark_price.setText("￥" + uncommentedProducts.get(i).price);
				tv_remark_prodname.setText(uncommentedProducts.get(i).product_name);
				ImageLoader.getInstance().displayImage(uncommentedProducts.get(i).thumbnail,iv_remark_icon);

				rg_remark_choose.setOnCheckedChangeListener(listener);
				cb_remark_anonymous.setOnCheckedChangeListener(anonymousCheckListner);
				et_contents.add(et_remark_content);
				bt_remark_commit.setOnClickListener(commitListener);
				// The tags have to be set before the check call below, because check triggers
				// CommentTypeCheckListener, which casts the radio group's tag to int.
				rg_remark_choose.setTag(i);
				cb_remark_anonymous.setTag(i);
				bt_remark_commit.setTag(i);

				// Preselects good, so a row whose rating is never changed posts type 0.
				rg_remark_choose.check(R.id.rb_remark_good);

				ll_remark_products.addView(prodView);
				prodViews.add(prodView);
			}
		}
	}

	/**
	 * Posts one review to orders/{order id}/products/{productId}/comments; num is the row index
	 * the callbacks use to hide the row or reattach its button listener.
	 */
	private void commitComment(int productId,int type,String content,int anonymous,final int num) {
		String commitUrl = Urlparams.API_URL+"orders/"+order.id+"/products/"+productId+"/comments";
		RequestParams params = new RequestParams();
		params.put("type",type);
		params.put("content",content);
		params.put("anoymous",anonymous);

		Log.e("remark","commitComment "+commitUrl);
		((MyApplication)getApplication()).getClient().post(this,commitUrl,new Header[]{header},params,null,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.e("remark","onSuccess "+new String(responseBody));
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					String errcode = object.getString("errcode");
					if("0".equals(errcode)) {
						// Example: with three rows, an accepted review on row 1 hides it and count
						// becomes 1, so the screen stays open; once all three are hidden, count
						// equals 3 and the activity finishes.
						prodViews.get(num).setVisibility(View.GONE);
						int count = 0;
						for(View v : prodViews) {
							if(v.getVisibility() == View.GONE) {
								count++;
							}
						}
						// RESULT_OK is set after any accepted review, so the caller sees success
						// even if the user leaves before every row is done.
						setResult(Activity.RESULT_OK);
						if(prodViews.size() == count) {
							RemarkActivity.this.finish();
						}
					} else {
						// re-enable the commit button of the product that failed
						prodViews.get(num).findViewById(R.id.bt_remark_commit).setOnClickListener(commitListener);
						Toast.makeText(RemarkActivity.this,"评价失败"+object.getString("errmsg"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that cannot be parsed is handled like a rejection: the button
					// listener is reattached so the user can try again.
					prodViews.get(num).findViewById(R.id.bt_remark_commit).setOnClickListener(commitListener);
					Toast.makeText(RemarkActivity.this,"评价失败",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("remark","onFailure "+(responseBody == null ? "" : new String(responseBody)));
				// HTTP and connection failures also reattach the listener, so the row can be
				// resubmitted.
				prodViews.get(num).findViewById(R.id.bt_remark_commit).setOnClickListener(commitListener);
				Toast.makeText(RemarkActivity.this,"连接服务器失败",Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    class CommentTypeCheckListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // The tag is the row index set in onCreate; a checked id other than the three rating
            // buttons leaves the slot unchanged.
            int number = (int) radioGroup.getTag();
            switch (checkedId) {
                case R.id.rb_remark_good:
                    types[number] = 0;
                    break;
                case R.id.rb_remark_normal:
                    types[number]  = 1;
                    break;
                case R.id.rb_remark_bad:
                    types[number]  = 2;
                    break;
            }
        }
    }

	class AnonymousCheckListner implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int number = (int)buttonView.getTag();
			anonymous[number] = isChecked?1:0;
		}
	}

	class CommitRemarkClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int num = (int)v.getTag();
			CartProduct product = uncommentedProducts.get(num);
			commitComment(product.product_id, types[num], et_contents.get(num).getText().toString(), anonymous[num],num);
			// The listener is removed right after posting so repeated taps cannot send the same
			// review twice; the callbacks in commitComment put it back unless the review was
			// accepted.
			v.setOnClickListener(null);
		}
	}
}
