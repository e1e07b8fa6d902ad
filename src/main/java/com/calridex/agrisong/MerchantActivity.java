/*
 * Shows one shop's details and its product grid. The shop id comes from the "id" intent extra and
 * is appended to the "shops/" endpoint. On success the parsed MerchantResult fills the name,
 * picture, business and discount views and backs a ProductsGridAdapter. Tapping a product opens
 * ProductActivity with that product's id, and on destroy the CountDownUtil timers held by the
 * adapter are cancelled.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.ProductsGridAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MerchantResult;
import com.calridex.agrisong.utils.CountDownUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

public class MerchantActivity extends BaseActivity {
    private ImageView iv_merchant_pic;
    private TextView tv_merchant_name, tv_merchant_major, tv_merchant_discount;
    private GridView gv_merchant_products;
    /**
     * Stays null until the shop request succeeds; onDestroy checks for that.
     */
    private ProductsGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant);
        findViewById(R.id.bt_merchant_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_merchant_pic = (ImageView) findViewById(R.id.iv_merchant_pic);
        tv_merchant_name = (TextView) findViewById(R.id.tv_merchant_name);
        tv_merchant_major = (TextView) findViewById(R.id.tv_merchant_major);
        tv_merchant_discount = (TextView) findViewById(R.id.tv_merchant_discount);
        gv_merchant_products = (GridView) findViewById(R.id.gv_merchant_products);
        // A missing extra defaults to 0, so the request then goes to "shops/0".
        String shopUrl = Urlparams.API_URL + "shops/" + getIntent().getIntExtra("id", 0);
        ((MyApplication) getApplication()).getClient().get(shopUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Declared final so the item click listener below can read result.products when a
                // cell is tapped.
                final MerchantResult result = new Gson().fromJson(new String(responseBody), MerchantResult.class);
                tv_merchant_name.setText(result.name);
                ImageLoader.getInstance().displayImage(result.thumbnail, iv_merchant_pic);
                tv_merchant_major.setText(result.major_business);
                tv_merchant_discount.setText(result.discount_info);
                // Grid positions map directly to result.products indices, which the click listener
                // relies on.
                adapter = new ProductsGridAdapter(MerchantActivity.this, result.products);
                gv_merchant_products.setAdapter(adapter);
                gv_merchant_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(MerchantActivity.this, ProductActivity.class);
                        intent.putExtra("id", result.products.get(position).id);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MerchantActivity.this, "获取店铺信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the screen closes before the response arrives, or the request failed, there is no
        // adapter and nothing to cancel.
        if (adapter != null) {
            // Cancelling here stops the countdown timers from running after the screen is gone.
            for (CountDownUtil util : adapter.getCountDownUtil()) {
                util.cancel();
            }
        }
    }
}
