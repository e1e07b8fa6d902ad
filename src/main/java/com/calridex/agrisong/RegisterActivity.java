/*
 * Registers an account from a mobile number, SMS code and password. The code button requests a
 * message code for the typed number and calls startTickWork only after the server confirms it. The
 * register button runs checkData, then posts the mobile, code and both password fields passed
 * through MD5Utils.getDegist. A returned token is stored on the application object and cached,
 * with the mobile as username, under userinfo before the screen closes.
 */
package com.calridex.agrisong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MD5Utils;
import com.calridex.agrisong.utils.MobileCheckUtil;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.SendValidateButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private ImageButton ib_register_back;
	private EditText et_register_mobile;
	private EditText et_register_certnum;
	private EditText et_register_passwd;
	private EditText et_register_passwdconf;
	private SendValidateButton bt_register_getcertnum;
	private Button bt_register_postreg;
	private CheckBox cb_register_agreement;
	private TextView tv_register_agreement;
	/**
	 * Shows each validation error as a single-button dialog.
	 */
	private DialogUtil dialogUtil;
	
	/**
	 * One RegisterListener instance serves the register button.
	 */
	private RegisterListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		findViews();
		initData();
	}

	/**
	 * A touch not consumed by a child view toggles the soft keyboard with HIDE_IMPLICIT_ONLY.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		return super.onTouchEvent(event);
	}

	private void findViews() {
		ib_register_back = (ImageButton) findViewById(R.id.ib_register_back);
		et_register_mobile = (EditText) findViewById(R.id.et_register_mobile);
		et_register_certnum = (EditText) findViewById(R.id.et_register_certnum);
		et_register_passwd = (EditText) findViewById(R.id.et_register_passwd);
		et_register_passwdconf = (EditText) findViewById(R.id.et_register_passwdconf);
		bt_register_getcertnum = (SendValidateButton) findViewById(R.id.bt_register_getcertnum);
		bt_register_postreg = (Button) findViewById(R.id.bt_register_postreg);
		cb_register_agreement=(CheckBox) findViewById(R.id.cb_register_agreement);
		tv_register_agreement=(TextView) findViewById(R.id.tv_register_agreement);
	}

	private void initData() {
		dialogUtil=new DialogUtil(this);
		listener = new RegisterListener();
		
		ib_register_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				RegisterActivity.this.finish();
			}
		});
		
		bt_register_getcertnum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The number is appended to the path unchecked, so an empty field requests a path
				// ending in message_code/.
				String getCodeUrl = Urlparams.API_URL + "message_code/"+et_register_mobile.getText().toString();
				((MyApplication) getApplication()).getClient().get(getCodeUrl,new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								JSONObject object=new JSONObject(new String(responseBody));
								String errcode=object.getString("errcode");
								if("0".equals(errcode)){
									Toast.makeText(RegisterActivity.this, "获取验证码成功", Toast.LENGTH_SHORT).show();
									bt_register_getcertnum.startTickWork();
								}else{
									Toast.makeText(RegisterActivity.this, "获取失败"+object.getString("errmsg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							
						}
					});
				}
			});
		
		bt_register_postreg.setOnClickListener(listener);
		// The agreement box starts checked, so checkData fails on it only if the user unticks it.
		cb_register_agreement.setChecked(true);
		tv_register_agreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the agreement page in BannerActivity, which receives the page address as
				// the url extra.
				Intent intent=new Intent(RegisterActivity.this, BannerActivity.class);
				intent.putExtra("url", "http://www.company.example/app/agreement.html");
				startActivity(intent);
			}
		});
	}

	/**
	 * Checks run in order: password empty or mismatched, agreement unchecked, then mobile format.
	 * Only the first failure is shown; for example, an empty password with the box unticked
	 * reports only the password. The SMS code is not checked here.
	 */
	private boolean checkData() {
		boolean isTrue=false;
		String mobile = et_register_mobile.getText().toString();
		String passwd = et_register_passwd.getText().toString();
		String passwdConf = et_register_passwdconf.getText().toString();
		if ("".equals(passwd) || !passwd.equals(passwdConf)) {
			dialogUtil.showDialog("用户注册", "密码为空或两次密码不一致", "确定", "");
		} else if (!cb_register_agreement.isChecked()){
			dialogUtil.showDialog("用户注册", "请先同意用户协议", "确定", "");
		} else if (!MobileCheckUtil.checkMobile(mobile)){
			dialogUtil.showDialog("用户注册", "手机号码格式错误", "确定", "");
		} else {
			isTrue=true;
		}
		return isTrue;
	}

	class RegisterListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if(checkData()){
				String url = Urlparams.API_URL + "auth/register";
				RequestParams params = new RequestParams();// 请求的参数
				params.put("mobile", et_register_mobile.getText().toString());// 用户名
				params.put("message_code",et_register_certnum.getText().toString());
				// Both fields are digested before sending, so the server compares digests for the
				// confirmation rather than plain text.
				params.put("password",MD5Utils.getDegist(et_register_passwd.getText().toString()));// 密码
				params.put("password_confirmation",MD5Utils.getDegist( et_register_passwdconf.getText().toString()));
				((MyApplication) getApplication()).getClient().post(url, params, new AsyncHttpResponseHandler() {
	
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								JSONObject object = new JSONObject(new String(responseBody));
								// getString throws when token is absent, which sends control to
								// the catch below and its failure toast.
								String token = object.getString("token");
								if (token != null) {
									((MyApplication) getApplication()).token=token;
									// The mobile number and token are cached so later launches can
									// read them from the userinfo preferences.
									SharedPreferenceUtil.saveToCache(
											getApplicationContext(), "userinfo",
											"username",
											et_register_mobile.getText()
													.toString());
									SharedPreferenceUtil.saveToCache(
											getApplicationContext(), "userinfo",
											"token", token);
									Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
									RegisterActivity.this.finish();
								} else {
									Toast.makeText(RegisterActivity.this,"注册失败", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								// The toast is wrapped separately so an error while showing it
								// cannot escape the callback.
								try {
									Toast.makeText(RegisterActivity.this,"注册失败", Toast.LENGTH_SHORT).show();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								Throwable error) {
							// Any failed request, including an error status from the server, shows
							// this network message.
							Toast.makeText(RegisterActivity.this,"请检查网络是否异常", Toast.LENGTH_SHORT).show();
						}
					});
			}	
		}
	}
}
