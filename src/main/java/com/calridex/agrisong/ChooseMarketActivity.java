/*
 * Lets the user pick a region for price info and hands the choice back to the caller through
 * setResult. The list starts with one nationwide entry. The provinces fetched from the "cities"
 * endpoint are then appended to both the adapter and the provinces field in the same order, so
 * list row n maps to provinces index n-1.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.ProvinceOfPriceinfo;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

public class ChooseMarketActivity extends BaseActivity {
    /**
     * Parallel to adapter rows 1 onward; row 0 is the nationwide entry and has no element here.
     */
    private ArrayList<ProvinceOfPriceinfo> provinces = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosemarket);
        findViewById(R.id.bt_choosemarket_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv_choosemarket_list = (ListView) findViewById(R.id.lv_choosemarket_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // Added before any network data arrives, so it always sits at position 0.
        adapter.add("全国");
        lv_choosemarket_list.setAdapter(adapter);
        lv_choosemarket_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Position 0 returns empty strings for both "province" and "id". Other positions
                // are offset by one to skip the nationwide row, e.g. tapping row 3 reads
                // provinces.get(2).
                data.putExtra("province", position == 0 ? "" : provinces.get(position - 1).eud_str);
                data.putExtra("id", position == 0 ? "" : provinces.get(position - 1).prv_id);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        ((MyApplication) getApplication()).getClient().get(Urlparams.API_URL + "cities", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The anonymous TypeToken subclass captures ArrayList<ProvinceOfPriceinfo> as a
                // full generic Type, so Gson builds ProvinceOfPriceinfo elements rather than
                // generic maps.
                Type listType = new TypeToken<ArrayList<ProvinceOfPriceinfo>>() {
                }.getType();
                ArrayList<ProvinceOfPriceinfo> result = new Gson().fromJson(new String(responseBody), listType);
                provinces.addAll(result);
                for (ProvinceOfPriceinfo province : result) {
                    adapter.add(province.eud_str);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ChooseMarketActivity.this, "获取地区失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
