/*
 * Lets the user pick a market within the province given by the starting intent's "id" extra, and
 * hands the pick back as the "market" result extra. A list of market names is fetched from the
 * server and shown grouped in an expandable list, with a letter index bar beside it for jumping
 * between groups. Each edit of the keyword field sends a new request. Each response is checked
 * against the latest keyword so that only the newest answer fills the list. The "all" entry
 * returns an empty market string.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.PinyinAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.calridex.agrisong.view.AssortView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChooseMarketOfProvinceActivity extends BaseActivity {
	private ImageButton ib_choosemarketofprovince_back;//返回
	private PinyinAdapter adapter;
	private ExpandableListView elv_choosemarket_list;
	private AssortView av_choosemarket_assort;
	private EditText et_choosemarket_keyword;
	private TextView tv_choosemarketofprovince_all;
	/**
	 * Latest keyword sent to the server; responses compare their own keyword against it to detect
	 * that they are stale.
	 */
	private String keyword = "";
	/**
	 * Province filter for the request; when empty, no prv_id parameter is added to the URL.
	 */
	private String prv_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosemarketofprovince);
		
		prv_id = getIntent().getStringExtra("id");
		ib_choosemarketofprovince_back = (ImageButton) findViewById(R.id.ib_choosemarketofprovince_back);
		elv_choosemarket_list = (ExpandableListView) findViewById(R.id.elv_choosemarket_list); 
		av_choosemarket_assort = (AssortView) findViewById(R.id.av_choosemarket_assort);
		et_choosemarket_keyword = (EditText) findViewById(R.id.et_choosemarketofprovince_keyword);
		tv_choosemarketofprovince_all = (TextView) findViewById(R.id.tv_choosemarketofprovince_all);
		ib_choosemarketofprovince_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooseMarketOfProvinceActivity.this.finish();
			}
		});
		// The first request goes out with the field's initial text before the watcher exists. It
		// is sent whether or not the network check in initData passes.
		getDataFromServer();
		initData();
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Each query parameter is appended only when non-empty. The keyword is read fresh from the
	 * field on every call and goes as a parameter, which the client encodes.
	 */
	private void getDataFromServer(){
		keyword =et_choosemarket_keyword.getText().toString().trim();
		// Captures this request's keyword for the callback, since later calls overwrite the
		// keyword field.
		final String asked = keyword;
		StringBuilder sb = new StringBuilder();
		// For example, prv_id "12" gives API_URL + "markets?&prv_id=12", and an empty prv_id
		// leaves just API_URL + "markets?".
		sb.append(Urlparams.API_URL + "markets?").append(prv_id.isEmpty()?"":"&prv_id=" + prv_id );
		Log.e("getmarketofprovince", "getDataFromServer "+ sb.toString());
		AsyncHttpClient client = ((MyApplication)getApplication()).getClient();
		// With an empty keyword no params object is passed, so the keyword parameter is omitted
		// rather than sent blank.
		client.get(sb.toString(), keyword.isEmpty() ? null : new RequestParams("keyword", keyword), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// An answer for a keyword that has since changed is stale; the newer
						// request's answer fills the list.
						if (!asked.equals(keyword)) {
							return;
						}
						Gson gson = new Gson();
						// The TypeToken keeps the generic element type that erasure would lose;
						// the body must be a JSON array of strings.
						Type listType = new TypeToken<ArrayList<String>>(){}.getType();
					    ArrayList<String> markets = gson.fromJson(new String(responseBody), listType);
					    // Every accepted response builds a fresh adapter, replacing the previous
					    // list rather than merging into it.
					    adapter = new PinyinAdapter(ChooseMarketOfProvinceActivity.this, markets);
						elv_choosemarket_list.setAdapter(adapter);
					 // 控制列表全部打开
						for (int i = 0, length = adapter.getGroupCount(); i < length; i++) { 
				             elv_choosemarket_list.expandGroup(i); 
				        }
						// The index bar becomes visible only once an adapter exists, because its
						// touch handler reads the adapter's groups.
						av_choosemarket_assort.setVisibility(View.VISIBLE);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the list keeps whatever it showed before.
				Toast.makeText(ChooseMarketOfProvinceActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
 
	private void initData() {
		// onTextChanged fires on every character typed or deleted, so each change sends its own
		// request.
		et_choosemarket_keyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getDataFromServer();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		// The connectivity check runs once at setup. Without a network, no index bar, row or "all"
		// handlers are attached, and taps on them do nothing.
		if (!Util.isNetworkAvailable(ChooseMarketOfProvinceActivity.this)) {
			Toast.makeText(ChooseMarketOfProvinceActivity.this, "无网络，请联网后重新进入此页", Toast.LENGTH_SHORT).show();
		} else {
			av_choosemarket_assort.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
				// The popup layout is inflated once for this listener and reused across every
				// touch.
				View layoutView = LayoutInflater.from(ChooseMarketOfProvinceActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
				TextView text = (TextView) layoutView.findViewById(R.id.content);
				PopupWindow popupWindow;
				@Override
				public void onTouchAssortListener(String str) {
					int index = adapter.getAssort().getHashList().indexOfKey(str);
					// Only a letter that has a group in the current adapter scrolls the list;
					// other letters just update the popup.
					if (index != -1) {
						elv_choosemarket_list.setSelectedGroup(index);
					}
					// The popup is created on the first touch of a gesture and reused while the
					// finger moves. onTouchAssortUP dismisses it and clears the reference so the
					// next gesture creates a new one.
					if (popupWindow != null) {
						text.setText(str);
					} else {
						// Shown as a 70dp square centred on the window, and not focusable.
						popupWindow = new PopupWindow(layoutView, Pixels.Dp2Px(ChooseMarketOfProvinceActivity.this,70), Pixels.Dp2Px(ChooseMarketOfProvinceActivity.this, 70), false);
						popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);// 显示PopupWindow
					}
					text.setText(str);
				}
				@Override
				public void onTouchAssortUP() {
					if (popupWindow != null)
						popupWindow.dismiss();
					popupWindow = null;
				}
			});
			elv_choosemarket_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,long id) {
					Intent intent = new Intent();
					String market = (String)adapter.getChild(groupPosition, childPosition);
					intent.putExtra("market", market);
					setResult(RESULT_OK,intent);
					finish();
					return true;
				}
			});
			tv_choosemarketofprovince_all.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("market", "");
					setResult(RESULT_OK,intent);
					finish();
				}
			});
		}
	}
}
