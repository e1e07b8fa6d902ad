/*
 * Sends a free-text suggestion to the feedbacks endpoint. The publish click rejects blank input
 * and posts the content with a fixed title. It closes the screen only when the server answers
 * errcode 0; on any other answer or a failed connection the text is put back so it can be sent
 * again.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {
    private EditText et_faq_content;
    private Button bt_faq_pub;
    private ImageButton ib_faq_back;
    private MyHttpHeader header;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        et_faq_content = (EditText) findViewById(R.id.et_faq_content);
        bt_faq_pub = (Button) findViewById(R.id.bt_faq_pub);
        ib_faq_back = (ImageButton) findViewById(R.id.ib_faq_back);

        ib_faq_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String token = ((MyApplication)getApplication()).token;
        // The token sits between braces directly after Bearer, the same layout the other screens
        // use.
        header = new MyHttpHeader("Authorization", "Bearer{"+token+"}");


        //发布建议
        bt_faq_pub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, but accepted text is sent untrimmed.
                if (et_faq_content.getText().toString().trim().equals("")) {
                    Toast.makeText(FaqActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(Urlparams.API_URL).append("feedbacks");
                    RequestParams requestParams = new RequestParams();
                    // Every feedback is posted with the same title; only content comes from the
                    // user.
                    requestParams.put("title", "like");
                    requestParams.put("content", et_faq_content.getText().toString());
                    // The field is cleared as soon as the request is queued, before the server
                    // answers; a refused or failed post puts the text back.
                    final String content = et_faq_content.getText().toString();
                    et_faq_content.setText("");
                    Log.e("Faq", "onClick: "+stringBuilder.toString() );
                    ((MyApplication) getApplication()).getClient()
                            .post(FaqActivity.this, stringBuilder.toString(), new Header[]{header}, requestParams, null, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Log.e("Faq", "onSuccess: "+new String(responseBody) );
                                    try {
                                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                                        String errcode = jsonObject.getString("errcode");
                                        // getString turns a numeric errcode into text, so both 0
                                        // and "0" count as success.
                                        if("0".equals(errcode)){
                                            Toast.makeText(FaqActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }else{
                                            Toast.makeText(FaqActivity.this, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                            et_faq_content.setText(content);
                                        }
                                    } catch (JSONException e) {
                                        // A reply that is not JSON or has no errcode ends here
                                        // with no toast and no finish. The field stays cleared,
                                        // because only the two branches above restore it.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Toast.makeText(FaqActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    et_faq_content.setText(content);
                                }
                            });
                }

            }

        });
    }
}
