/*
 * Changes the logged-in user's password. The commit button first compares the new password with
 * its confirmation and shows a dialog on mismatch. Otherwise it passes all three entered values
 * through MD5Utils.getDegist and sends them in a PATCH request to the password endpoint, with an
 * Authorization header built from the application's token. The server's errcode then decides
 * between a success toast that closes the screen and a toast showing the server's errmsg.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MD5Utils;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码修改界面
 */
public class ChangePasswordActivity extends BaseActivity {

    private ImageButton ib_changepasswd_back;
    private EditText et_changepasswd_old;
    private EditText et_changepasswd_new;
    private EditText et_changepasswd_newconfirm;
    private Button bt_changepasswd_commit;
    /**
     * Rebuilt on every submit, so it carries the token the application holds at that moment.
     */
    private MyHttpHeader header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepasswd);
        //获取 控件
        ib_changepasswd_back = (ImageButton) findViewById(R.id.ib_changepasswd_back);
        et_changepasswd_old = (EditText) findViewById(R.id.et_changepasswd_old);
        et_changepasswd_new = (EditText) findViewById(R.id.et_changepasswd_new);
        et_changepasswd_newconfirm = (EditText) findViewById(R.id.et_changepasswd_newconfirm);
        bt_changepasswd_commit = (Button) findViewById(R.id.bt_changepasswd_commit);
        //设置 返回键
        ib_changepasswd_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the standard back handling, so the on-screen back button and the
                // device back key behave the same.
                onBackPressed();
            }
        });
        //设置 提 交键
        bt_changepasswd_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two new-password fields are compared here; two empty fields count as
                // equal and go on to the server.
                if (!et_changepasswd_newconfirm.getText().toString()
                        .equals(et_changepasswd_new.getText().toString())) {
                    DialogUtil util = new DialogUtil(ChangePasswordActivity.this);
                    util.showDialog("修改密码", "两次新密码不一致", "确定", "");
                } else {//提交修改请求
                    //网络请求头
                    header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
                    //网络请求地址
                    String changePasswdUrl = Urlparams.API_URL + "password";
                    //网络请求参数
                    RequestParams params = new RequestParams();
                    // Each value is run through MD5Utils.getDegist before sending, so the server
                    // receives digests rather than the typed text, including for the confirmation
                    // field.
                    params.put("old_password", MD5Utils.getDegist(et_changepasswd_old.getText().toString()));
                    params.put("password", MD5Utils.getDegist(et_changepasswd_new.getText().toString()));
                    params.put("password_confirmation", MD5Utils.getDegist(et_changepasswd_newconfirm.getText().toString()));
                    //网络请求应答
                    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                JSONObject object = new JSONObject(new String(responseBody));
                                String errcode = object.getString("errcode");
                                // errcode "0" closes the screen; any other code keeps it open and
                                // shows the server's errmsg so the user can correct the input.
                                if ("0".equals(errcode)) {
                                    Toast.makeText(ChangePasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    //提示错误信息
                                    Toast.makeText(ChangePasswordActivity.this, object.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A body without errcode, or an error without errmsg, only logs
                                // the exception and leaves the screen open with no message.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Toast.makeText(ChangePasswordActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        }
                    };
                    HttpEntity entity = null;
                    try {
                        // The patch call needs an HttpEntity, so the params are encoded into one
                        // here. On IOException the request still goes out with a null entity.
                        entity = params.getEntity(responseHandler);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ((MyApplication) getApplication()).getClient().patch(ChangePasswordActivity.this, changePasswdUrl,
                            new Header[]{header}, entity, null, responseHandler);
                }
            }
        });
    }
}
