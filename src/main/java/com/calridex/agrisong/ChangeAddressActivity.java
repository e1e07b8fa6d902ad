/*
 * Lets the user enter a new delivery address or edit an existing one, and sends it to the server.
 * onCreate parses a province, city and area list from a bundled JSON asset into three parallel
 * nested lists. These lists feed a three-column picker popup, and each pick updates both the
 * visible location text and the province, city and region fields. getDataFromIntent chooses
 * between add and edit mode; in edit mode it pre-fills the form and those fields from the passed
 * address. One click listener serves both the save and the set-default buttons: it checks the
 * phone number and builds the request parameters. It then either POSTs a new address after a
 * confirmation dialog or PUTs the change to the stored address id.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.AddressResult;
import com.calridex.agrisong.bean.Province;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MobileCheckUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.OptionsPopupWindow;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAddressActivity extends BaseActivity {

    private TextView tv_changeaddr_setdefault;
    private TextView tv_changeaddr_location;
    private LinearLayout ll_changeaddr_location;
    private EditText et_changeaddr_receiver;
    private EditText et_changeaddr_mobile;
    private EditText et_changeaddr_fulladdr;
    private TextView tv_changeaddr_save;
    private ImageButton ib_changeaddr_back;
    /**
     * Authorization header, rebuilt from the application's current token on every save click and
     * used by both the add and the edit request paths.
     */
    private MyHttpHeader header;
    /**
     * Picker data: options1Items holds province names, options2Items.get(i) holds the city names
     * of province i, and options3Items.get(i).get(j) holds the area names of city j in province i.
     * The three lists must stay index-aligned for the picker to work.
     */
    private ArrayList<String> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    private OptionsPopupWindow pwOptions;
    /**
     * Short province name plus the city and region, either chosen in the picker or loaded in edit
     * mode. These fields, not the displayed location text, are what get sent to the server.
     */
    private String province;
    private String city;
    private String region;
    /**
     * True unless the starting intent passes false under "addnew"; it selects a POST with
     * confirmation versus an immediate PUT to addrId.
     */
    private boolean addNew;
    private int addrId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeaddr);
        //从assets获取省市json
        //Gson解析json
        Gson gson = new Gson();
        // TypeToken captures the generic ArrayList<Province> type so Gson builds Province objects
        // rather than untyped maps.
        Type listType = new TypeToken<ArrayList<Province>>(){}.getType();
        ArrayList<Province> provinces = gson.fromJson(getFromAssets("provinceList.json"), listType);
        //获取 控件
        tv_changeaddr_setdefault = (TextView) findViewById(R.id.tv_changeaddr_setdefault);
        tv_changeaddr_location = (TextView) findViewById(R.id.tv_changeaddr_location);
        ll_changeaddr_location = (LinearLayout) findViewById(R.id.ll_changeaddr_location);
        et_changeaddr_receiver = (EditText) findViewById(R.id.et_changeaddr_receiver);
        et_changeaddr_mobile = (EditText) findViewById(R.id.et_changeaddr_mobile);
        et_changeaddr_fulladdr = (EditText) findViewById(R.id.et_changeaddr_fulladdr);
        tv_changeaddr_save = (TextView) findViewById(R.id.tv_changeaddr_save);
        ib_changeaddr_back = (ImageButton) findViewById(R.id.ib_changeaddr_back);
        //设置 返回键
        ib_changeaddr_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //设置 点击保存和设为默认监听
        AddOrChangeAddrListener addOrChangeAddrListener = new AddOrChangeAddrListener();
        // The same listener instance is also attached to the set-default button below; onClick
        // tells the two apart by view id.
        tv_changeaddr_save.setOnClickListener(addOrChangeAddrListener);
        //获取传递过来的数据
        getDataFromIntent();
        tv_changeaddr_setdefault.setOnClickListener(addOrChangeAddrListener);
        //设置 点击所在地区选择器
        ll_changeaddr_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pwOptions is assigned further down in onCreate, so it is already built by the
                // time a click can arrive.
                pwOptions.showAtLocation(ll_changeaddr_location, Gravity.BOTTOM,0,0);
            }
        });
        /*-----------------地址选择器-------------------*/
        pwOptions = new OptionsPopupWindow(ChangeAddressActivity.this);
        //选项1
        for (Province p : provinces) {
            // Each province adds exactly one entry to all three lists at the same index, which
            // keeps them aligned. For example, picking province 1, city 0, area 2 reads
            // options3Items.get(1).get(0).get(2).
            options1Items.add(p.name);
            //每个省份都应有对应的城市选项2
            ArrayList<String> options2CityList = new ArrayList<>();
            ArrayList<ArrayList<String>> options3ItemsAreas = new ArrayList<>();
            for (Province.City city : p.cityList) {
                options2CityList.add(city.name);
                //地区选项3
                //每个城市都应有对应的地区选项3
                ArrayList<String> options3AreaList = new ArrayList<>();
                for (String area : city.areaList) {
                    options3AreaList.add(area);
                }
                options3ItemsAreas.add(options3AreaList);
            }
            options2Items.add(options2CityList);
            options3Items.add(options3ItemsAreas);
        }
        //设置选择器
        pwOptions.setPicker(options1Items, options2Items, options3Items, true);
        //设置标签
        pwOptions.setLabels("", "", "");
        //设置默认选项
        pwOptions.setSelectOptions(0, 0, 0);
        //选择监听器
        pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Only the displayed text gets the long name. For example, picking "广西" shows
                // "广西壮族自治区 <city> <area>", while the province field below keeps "广西". All other
                // provinces display unchanged.
                String provinceString = options1Items.get(options1);
                if (options1Items.get(options1).equals("新疆")) {
                    provinceString = options1Items.get(options1) + "维吾尔族自治区";
                } else if (options1Items.get(options1).equals("宁夏")) {
                    provinceString = options1Items.get(options1) + "回族自治区";
                } else if (options1Items.get(options1).equals("广西")) {
                    provinceString = options1Items.get(options1) + "壮族自治区";
                } else if (options1Items.get(options1).equals("内蒙古")) {
                    provinceString = options1Items.get(options1) + "自治区";
                }
                String tx = options1Items.get(options1) + options2Items.get(options1).get(option2) + options3Items.get(options1).get(option2).get(options3);
                tv_changeaddr_location.setText(provinceString + " " + options2Items.get(options1).get(option2) + " " + options3Items.get(options1).get(option2).get(options3));
                // Store the raw picker values for the save request, replacing any values loaded in
                // edit mode.
                province = options1Items.get(options1);
                city = options2Items.get(options1).get(option2);
                region = options3Items.get(options1).get(option2).get(options3);
            }
        });
    }

    /**
     * 获取传递过来的数据
     */
    private void getDataFromIntent() {
        // A missing "addnew" extra defaults to add mode, which leaves the form and the province,
        // city and region fields unset until the user fills them.
        addNew = getIntent().getBooleanExtra("addnew", true);
        if (!addNew) {
            // Edit mode expects a Serializable AddressResult under "addrresult". Its id is kept in
            // addrId to build the PUT URL, and the location fields are preloaded so that saving
            // without reopening the picker resends the original area.
            AddressResult addr = (AddressResult) getIntent().getSerializableExtra("addrresult");
            et_changeaddr_mobile.setText(addr.mobile);
            et_changeaddr_receiver.setText(addr.receiver_name);
            et_changeaddr_fulladdr.setText(addr.detailed_address);
            tv_changeaddr_location.setText(addr.province + " " + addr.city + " " + addr.region + " ");
            addrId = addr.id;
            province = addr.province;
            city = addr.city;
            region = addr.region;
        }
    }

    /**
     * 从Asset中Jason中获得省市地址信息
     */
    public String getFromAssets(String fileName) {
        // Returns null if the asset cannot be opened or read, and an empty string for an empty
        // file.
        String Result = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            Result = "";
            // Lines are joined with no separator, so newlines are dropped; for JSON this only
            // removes whitespace.
            while ((line = bufReader.readLine()) != null)
                Result += line;
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * 设置保存地址和设为默认的点击监听
     */
    class AddOrChangeAddrListener implements View.OnClickListener {
        /**
         * Runs for both the save and the set-default buttons. An invalid phone number stops here
         * with a toast, and no request is sent.
         */
        @Override
        public void onClick(final View v) {
            //手机号正则检验
            if (MobileCheckUtil.checkMobile(et_changeaddr_mobile.getText().toString())) {
                //网络请求头
                header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
                //网络请求参数
                final RequestParams params = new RequestParams();
                // Parameters are read from the form once per click. In add mode the confirmation
                // dialog therefore sends the values present when the button was pressed, not when
                // the dialog is confirmed.
                params.put("receiver_name", et_changeaddr_receiver.getText().toString());
                params.put("mobile", et_changeaddr_mobile.getText().toString());
                params.put("province", province);
                params.put("city", city);
                params.put("region", region);
                params.put("detailed_address", et_changeaddr_fulladdr.getText().toString());
                //是否默认地址
                params.put("is_default", v.getId() == R.id.tv_changeaddr_setdefault ? 1 : 0);
                //添加新地址
                if (addNew) {
                    //显示提示对话框
                    final DialogUtil util = new DialogUtil(ChangeAddressActivity.this);
                    util.showDialog("添加地址", "确定添加新地址吗？", "是", "否", true);
                    util.setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons are disabled only after confirmation, so a second
                            // request cannot start while this one is in flight. They are
                            // re-enabled only on failure, because success closes the screen.
                            tv_changeaddr_save.setEnabled(false);
                            tv_changeaddr_setdefault.setEnabled(false);
                            //网络请求地址
                            String addNewAddrUrl = Urlparams.API_URL
                                    + "addresses?order_by=created_at&direction=desc&page=1";
                            //网络请求
                            ((MyApplication) getApplication()).getClient().post(ChangeAddressActivity.this, addNewAddrUrl,
                                    new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            Log.e("addr", "add" + new String(responseBody));
                                            try {
                                                // The server reports its own result in "errcode",
                                                // where "0" means success; any other value gets a
                                                // failure toast.
                                                String errcode = new JSONObject(new String(responseBody)).getString("errcode");
                                                if ("0".equals(errcode)) {
                                                    Toast.makeText(ChangeAddressActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(ChangeAddressActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            // The screen closes after any HTTP success, including
                                            // when the body has no parseable errcode and no toast
                                            // was shown.
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            Log.e("addr", "fail to add" + (responseBody == null ? "" : new String(responseBody)));
                                            Toast.makeText(ChangeAddressActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                            tv_changeaddr_save.setEnabled(true);
                                            tv_changeaddr_setdefault.setEnabled(true);
                                        }
                                    });
                        }
                    });

                } else {//修改地址
                    //网络请求地址
                    String changeAddrUrl = Urlparams.API_URL + "addresses/" + addrId
                            + "?order_by=created_at&direction=desc&page=1";
                    //网络请求
                    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.e("addr", "change" + new String(responseBody));
                            try {
                                String errcode = new JSONObject(new String(responseBody)).getString("errcode");
                                if ("0".equals(errcode)) {
                                    Toast.makeText(ChangeAddressActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ChangeAddressActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("addr", "fail to change" + (responseBody == null ? "" : new String(responseBody)));
                            Toast.makeText(ChangeAddressActivity.this, "请检查网络设置", Toast.LENGTH_SHORT).show();
                            tv_changeaddr_save.setEnabled(true);
                            tv_changeaddr_setdefault.setEnabled(true);
                        }
                    };
                    // The PUT call takes an HttpEntity rather than RequestParams, so the params
                    // are encoded into an entity first. If that throws, the request is still sent
                    // with a null entity.
                    HttpEntity entity = null;
                    try {
                        entity = params.getEntity(responseHandler);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tv_changeaddr_save.setEnabled(false);
                    tv_changeaddr_setdefault.setEnabled(false);
                    ((MyApplication) getApplication()).getClient().put(ChangeAddressActivity.this, changeAddrUrl,
                            new Header[]{header}, entity, null, responseHandler);
                }
            } else {
                Toast.makeText(ChangeAddressActivity.this, "手机号码无效", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
