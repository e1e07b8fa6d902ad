/*
 * Shows a tag cloud of crop labels fetched from the server and lets the user pick one, saving its
 * English and Chinese names in the userinfo cache. getLabels fills mList from a JSON array. The
 * request's onFinish posts SHOWLABELS to the handler, which passes the list to the adapter and
 * closes the waiting dialog opened in onStart. Item clicks toggle a single selection tracked by
 * selectedPosition, and the finish button is clickable only while a tag is selected. Back is
 * refused until a name has been saved.
 */
package com.calridex.agrisong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.MyTagAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.Labels;
import com.calridex.agrisong.utils.ColorUtil;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.MyTagCloudLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectLabelActivity extends Activity {

    private static final String TAG = "Label";
    /**
     * Position of the highlighted tag in cloudLayout, or -1 when no tag is selected.
     */
    private int selectedPosition = -1;
    private Button select_finish;
    private MyTagCloudLayout cloudLayout;
    private MyTagAdapter mAdapter;
    private ArrayList<Labels> mList;
    private static final int SHOWLABELS = 1;
    private ProgressDialog dialog;
    /**
     * SHOWLABELS is sent from onFinish, which runs after both success and failure, so the dialog
     * is dismissed either way; an empty list leaves the adapter unchanged.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOWLABELS:
                    if(!mList.isEmpty()) {
                        mAdapter.setList(mList);
                        mAdapter.notifyDataSetChanged();
                    }
                    dismissWaitingDialog();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_label);
        findViews();
        mList = new ArrayList<Labels>();
        // A placeholder label gives the adapter a non-empty list at setup; getLabels clears it
        // before the request, so it is never mixed with server labels.
        mList.add(new Labels(-1, "", "blank"));
        mAdapter = new MyTagAdapter(this, mList);
        cloudLayout.setAdapter(mAdapter);
        getLabels();
        cloudLayout.setItemClickListener(new MyTagCloudLayout.TagItemClickListener() {
            @Override
            public void itemClick(int position) {
                // Example: with tag 2 selected, clicking tag 5 restores tag 2's normal background
                // with a new random text color and highlights tag 5; clicking tag 5 again clears
                // the selection and disables the finish button.
                TextView clickTv = (TextView) cloudLayout.getChildAt(position);
                if (selectedPosition != position) {
                    if (selectedPosition != -1) {
                        cloudLayout.getChildAt(selectedPosition).setBackgroundDrawable(getResources().getDrawable(R.drawable.labelsbutton));
                        ((TextView) cloudLayout.getChildAt(selectedPosition)).setTextColor(Color.parseColor("#"+ ColorUtil.getRandColorCode()));
                    }
                    clickTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_choosepicture));
                    clickTv.setTextColor(Color.WHITE);
                    select_finish.setBackgroundResource(R.color.text_home);
                    select_finish.setClickable(true);
                    selectedPosition = position;
                } else {
                    clickTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.labelsbutton));
                    clickTv.setTextColor(Color.parseColor("#"+ColorUtil.getRandColorCode()));
                    select_finish.setBackgroundResource(R.color.text_grid_gray);
                    select_finish.setClickable(false);
                    selectedPosition = -1;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findViews() {
        select_finish = (Button) findViewById(R.id.bt_select_finish);
        cloudLayout = (MyTagCloudLayout) findViewById(R.id.cloudlayout);

        // Clicks stay off until getLabels has parsed the server reply.
        cloudLayout.setClickable(false);
    }

    public void select_finish(View view) {
        // Reads mList at selectedPosition, so it depends on the finish button being clickable only
        // while a tag is selected, and on mList positions matching cloud positions.
        SharedPreferenceUtil.saveToCache(getApplicationContext(),"userinfo","selectCropEnglishName",mList.get(selectedPosition).getEnglishName());
        SharedPreferenceUtil.saveToCache(getApplicationContext(),"userinfo","selectCropChineseName",mList.get(selectedPosition).getChineseName());

        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving is allowed only once a non-empty English name is in the cache, whether it came
        // from this screen or an earlier visit.
        if("".equals(SharedPreferenceUtil.getFromCache(getApplicationContext(),"userinfo","selectCropEnglishName"))) {
            Toast.makeText(this,"请选择标签后点击下方完成按钮",Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    private void getLabels() {
        if(!mList.isEmpty()) {
            mList.clear();
        }
        String url = Urlparams.API_URL+"getlabels";

        ((MyApplication)getApplication()).getClient().get(this,url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONArray results = new JSONArray(new String(responseBody));
                    for(int i = 0;i<results.length();i++) {
                        JSONObject result = results.getJSONObject(i);
                        // Label ids are the array positions 0, 1, 2 and so on, in the order the
                        // server returned them.
                        mList.add(new Labels(i, result.getString("chinesename"), result.getString("englishname")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SelectLabelActivity.this, "标签加载失败", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // This also runs after a caught parse error, once finish has already been
                // requested.
                cloudLayout.setClickable(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SelectLabelActivity.this, "标签加载失败", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                handler.sendEmptyMessage(SHOWLABELS);
            }

            @Override
            public void onStart() {
                super.onStart();
                showWaitingDialog("正在获取标签信息……");
            }
        });
    }

    private void showWaitingDialog(String waitingMessage) {
        // A new dialog is made on each call, and only the latest is kept in the field, so
        // dismissWaitingDialog closes only that one.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(waitingMessage);
        dialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the spinner while labels load; only the
        // SHOWLABELS message closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void dismissWaitingDialog() {
        if(dialog!=null) {
            dialog.dismiss();
        }
    }
}
