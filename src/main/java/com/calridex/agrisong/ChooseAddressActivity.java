/*
 * Shows the user's saved addresses as a single-choice list and hands the chosen one back to the
 * caller. The list is fetched from the addresses endpoint each time the activity starts and parsed
 * with Gson into AddressResult objects. It is then bound to an AddrListAdapter whose checked
 * position starts on the default address. Tapping a row moves the check, and the manage button
 * opens ManageAddressActivity with the current list. Leaving through back returns the checked
 * address in the result intent under "address".
 */
package com.calridex.agrisong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calridex.agrisong.adapter.AddrListAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.AddressResult;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 选择地址页面
 */
public class ChooseAddressActivity extends BaseActivity {

    private ListView lv_chooseaddress_addrlist;
    private TextView tv_choooseaddress_manage;
    private AddrListAdapter adapter;
    private MyHttpHeader header;
    private ImageButton ib_chooseaddr_back;
    /**
     * Null until the first successful fetch; each later fetch replaces it with a new list.
     */
    private ArrayList<AddressResult> addressResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooseaddress);
        //获取控件
        ib_chooseaddr_back = (ImageButton) findViewById(R.id.ib_chooseaddr_back);
        ib_chooseaddr_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lv_chooseaddress_addrlist = (ListView) findViewById(R.id.lv_chooseaddress_addrlist);
        //地址列表选择监听
        lv_chooseaddress_addrlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the adapter's checked position changes; the list data itself is untouched.
                adapter.setCheckedPosition(position);
                //通知适配器数据改变
                adapter.notifyDataSetChanged();
            }
        });
        //管理地址按钮点击监听
        tv_choooseaddress_manage = (TextView) findViewById(R.id.tv_choooseaddress_manage);
        tv_choooseaddress_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseAddressActivity.this, ManageAddressActivity.class);
                // Passes the list as last loaded, which is null if no fetch has succeeded yet.
                intent.putExtra("addrlist", addressResult);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart rather than onCreate means that returning from ManageAddressActivity
        // reloads the list with any edits made there.
        getDataFromServer();
    }

    /**
     * 从服务器获取地址列表数据
     */
    private void getDataFromServer() {
        //网络请求头
        header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
        //网络请求地址
        String addrListUrl = Urlparams.API_URL + "addresses?order_by=created_at&direction=desc&page=1";
        //网络请求
        ((MyApplication) getApplication()).getClient().get(ChooseAddressActivity.this, addrListUrl, new Header[]{header},
                null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.e("addr", "onSuccess " + new String(responseBody));
                        //解析json
                        Type listType = new TypeToken<ArrayList<AddressResult>>() {
                        }.getType();
                        Gson gson = new Gson();
                        addressResult = gson.fromJson(new String(responseBody), listType);
                        adapter = new AddrListAdapter(addressResult, ChooseAddressActivity.this);
                        // Marks the default entry. If several entries are flagged default, the
                        // last one in the list wins, because each later call overwrites the
                        // position.
                        for (int i = 0; i < addressResult.size(); i++) {
                            AddressResult result = addressResult.get(i);
                            if (result.is_default) {
                                adapter.setCheckedPosition(i);
                            }
                        }
                        lv_chooseaddress_addrlist.setAdapter(adapter);
                    }

                    // Failures are ignored, so the previously loaded list and selection stay on
                    // screen.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // With no list loaded or an empty list, the result is still RESULT_OK but carries no
        // "address" extra, so the caller must check for it.
        if (addressResult != null && addressResult.size()>0){
            intent.putExtra("address", addressResult.get(adapter.getCheckedPosition()));
        }
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }
}
