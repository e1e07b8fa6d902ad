/*
 * Resets a forgotten password by SMS code. The user first requests a code for a mobile number,
 * then submits the number, the code and the new password twice. The code request and the reset are
 * separate asynchronous calls through the application's shared HTTP client. A successful reset
 * opens the login screen and closes this one. Replies are JSON in which an errcode of "0" means
 * success; otherwise errmsg is shown in a toast.
 */
package com.calridex.agrisong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.MD5Utils;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.SendValidateButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetpasswdActivity extends BaseActivity {

	private ImageButton ib_resetpasswd_back;
	private EditText et_resetpasswd_mobile;
	private EditText et_resetpasswd_certNum;
	private EditText et_resetpasswd_passwd;
	private EditText et_resetpasswd_passwdconf;
	private Button bt_resetpasswd_commit;
	private SendValidateButton bt_resetpasswd_getcertnum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpasswd);
		ib_resetpasswd_back = (ImageButton) findViewById(R.id.ib_resetpasswd_back);
		et_resetpasswd_mobile = (EditText) findViewById(R.id.et_resetpasswd_mobile);
		et_resetpasswd_certNum = (EditText) findViewById(R.id.et_resetpasswd_certNum);
		et_resetpasswd_passwd = (EditText) findViewById(R.id.et_resetpasswd_passwd);
		et_resetpasswd_passwdconf = (EditText) findViewById(R.id.et_resetpasswd_passwdconf);
		bt_resetpasswd_commit = (Button) findViewById(R.id.bt_resetpasswd_commit);
		bt_resetpasswd_getcertnum = (SendValidateButton) findViewById(R.id.bt_resetpasswd_getcertnum);

		ib_resetpasswd_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResetpasswdActivity.this.finish();
			}
		});

		bt_resetpasswd_getcertnum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The countdown on the button starts before the request is sent, whatever its
				// outcome, and the mobile number goes into the URL path exactly as typed.
				bt_resetpasswd_getcertnum.startTickWork();
				String getCodeUrl = Urlparams.API_URL+"message_code/"+et_resetpasswd_mobile.getText().toString();
				((MyApplication)getApplication()).getClient().get(getCodeUrl, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(new String(responseBody));
							// Only errcode decides success; a body that is not JSON or has no
							// errcode is only logged, and no toast is shown.
							if("0".equals(object.getString("errcode"))) {
								Toast.makeText(ResetpasswdActivity.this,"获取验证码成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ResetpasswdActivity.this,"获取验证码失败"+object.getString("errmsg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(ResetpasswdActivity.this,"连接服务器失败"+statusCode+(responseBody == null ? "" : new String(responseBody)),Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		bt_resetpasswd_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = Urlparams.API_URL+"password/message";
				RequestParams params = new RequestParams();
				params.put("mobile",et_resetpasswd_mobile.getText().toString());
				params.put("message_code",et_resetpasswd_certNum.getText().toString());
				// Both password fields are hashed with MD5Utils.getDegist before sending, so the
				// server receives two digests rather than plain text; the two entries are not
				// compared on this side.
				params.put("password", MD5Utils.getDegist(et_resetpasswd_passwd.getText().toString()));
				params.put("password_confirmation",MD5Utils.getDegist(et_resetpasswd_passwdconf.getText().toString()));

				((MyApplication)getApplication()).getClient().post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.e("result",new String(responseBody));
						try {
							JSONObject object = new JSONObject(new String(responseBody));
							String errcode = object.getString("errcode");
							if("0".equals(errcode)) {
								Toast.makeText(ResetpasswdActivity.this,"重置成功",Toast.LENGTH_SHORT).show();
								// On success the login screen is started and this activity
								// finished, so pressing back from login does not return to the
								// reset form.
								Intent intent = new Intent(ResetpasswdActivity.this, LoginActivity.class);
								startActivity(intent);
								ResetpasswdActivity.this.finish();
							} else {
								Toast.makeText(ResetpasswdActivity.this,"重置失败"+object.getString("errmsg"),Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// The HTTP status and any raw body are added to the toast to show why the
						// request failed.
						Toast.makeText(ResetpasswdActivity.this,"重置失败"+statusCode+(responseBody == null ? "" : new String(responseBody)),Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so tapping empty
		// space hides the soft keyboard before the default handling runs.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		return super.onTouchEvent(event);
	}
}
