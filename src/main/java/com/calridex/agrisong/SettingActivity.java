/*
 * Settings screen with two grids of menu entries, a logout button and a test-logout button, each
 * tap leading to another screen or to a logout. onCreate reads the UserInfo passed in the
 * "userinfo" extra, fills both grids and wires every listener. onResume then shows or hides the
 * logout button from the token held in MyApplication, so the check is repeated each time the
 * screen comes back to the front. Both logout paths confirm through DialogUtil first, then clear
 * login fields both in MyApplication and in the "userinfo" cache written through
 * SharedPreferenceUtil.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calridex.agrisong.adapter.MineGridAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.UserInfo;
import com.calridex.agrisong.utils.ActivityCollector;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Util;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {
	// 定义各个控件
	private GridView gv_setting_itemstop;
	private GridView gv_setting_itemsbottom;
	private ImageButton ib_setting_back;
	private Button bt_setting_logout;
	/**
	 * Shown only to test users; see the check on iftest below.
	 */
	private Button bt_setting_logout_test;
	// 个人信息
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// 获取用户信息
		userInfo = (UserInfo) getIntent().getSerializableExtra("userinfo");
		// 设置条目文字
		String[] setting_itemstop = new String[] {
				"\u7f16\u8f91\u8d44\u6599", "\u4fee\u6539\u4e2a\u4eba\u504f\u597d", "\u4fee\u6539\u5bc6\u7801", };
		// The order of the labels in these two arrays must match the case numbers in the item
		// click listeners further down, because a tap is routed by its position alone; reordering
		// one without the other opens the wrong screen.
		String[] setting_itemsbottom = new String[] { "\u5173\u4e8e\u519c\u6b4c", };
		// 实例化视图控件
		this.gv_setting_itemstop = (GridView) this
				.findViewById(R.id.gv_setting_itemstop);
		this.gv_setting_itemsbottom = (GridView) this
				.findViewById(R.id.gv_setting_itemsbottom);
		this.ib_setting_back = (ImageButton) this
				.findViewById(R.id.ib_setting_back);
		this.bt_setting_logout = (Button) this
				.findViewById(R.id.bt_setting_logout);
		this.bt_setting_logout_test = (Button) this
				.findViewById(R.id.bt_setting_logout_test);
		MineGridAdapter adapterTop = new MineGridAdapter(setting_itemstop,
				null, this);
		MineGridAdapter adapterBottom = new MineGridAdapter(
				setting_itemsbottom, null, this);
		gv_setting_itemstop.setAdapter(adapterTop);
		gv_setting_itemsbottom.setAdapter(adapterBottom);
		// 判断是否是测试用户,是则显示退出进入测试的按钮
		if (userInfo != null && userInfo.iftest == 1) {
			// The button appears only when the extra was present and iftest equals 1; a missing
			// extra leaves userInfo null and hides it.
			bt_setting_logout_test.setVisibility(View.VISIBLE);
		} else {
			bt_setting_logout_test.setVisibility(View.GONE);
		}

		// 设置监听
		this.ib_setting_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.bt_setting_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil dialogUtil = new DialogUtil(SettingActivity.this);
				dialogUtil.showDialog("退出登录", "确认退出吗？", "是", "否", true);
				dialogUtil.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cache and the in-memory MyApplication fields are both cleared,
						// because onResume reads only the in-memory token. With token set to ""
						// the logout button is hidden the next time this screen resumes. This path
						// does not clear the cached password.
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo", "token",
								"");
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo", "iftest",
								"false");
						((MyApplication) getApplication()).loginSucc = false;
						((MyApplication) getApplication()).token = "";
						((MyApplication) getApplication()).qq_openid = "";
						((MyApplication) getApplication()).weibo_uid = "";
						((MyApplication) getApplication()).weixin_unionid = "";
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo",
								"weixin_unionid", "");
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo",
								"weibo_uid", "");
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo",
								"qq_openid", "");
						// Only this screen closes; other open activities stay on the stack.
						finish();
					}
				});

			}
		});
		this.bt_setting_logout_test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil dialogUtil = new DialogUtil(SettingActivity.this);
				dialogUtil.showDialog("退出登录进入测试", "确认退出吗？", "是", "否", true);
				dialogUtil.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the plain logout, this path clears the cached password and sets
						// iftest to "true". It clears only the in-memory token and IDs, leaves
						// loginSucc untouched, and writes nothing to the cached token or IDs.
						Intent intent = new Intent(SettingActivity.this,
								HomeActivity.class);
						// ActivityCollector.finishAll runs before startActivity, so HomeActivity
						// is started only after the tracked activities have been told to finish.
						ActivityCollector.finishAll();
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo",
								"password", "");
						SharedPreferenceUtil.saveToCache(
								getApplicationContext(), "userinfo", "iftest",
								"true");
						((MyApplication) getApplication()).token = "";
						((MyApplication) getApplication()).qq_openid = "";
						((MyApplication) getApplication()).weibo_uid = "";
						((MyApplication) getApplication()).weixin_unionid = "";
						startActivity(intent);
					}
				});
			}
		});
		// 根据点击的条目选择不同的操作
		gv_setting_itemstop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 无网络时提示用户
				if (!Util.isNetworkAvailable(SettingActivity.this)) {
					// Returning here means none of the top entries opens without a network
					// connection; the bottom grid has no such check.
					Toast.makeText(SettingActivity.this, "请连接网络后重试",
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent();
				switch (position) {
				case 0: // 编辑资料,需判断用户是否登录
					// Of the top entries, only profile editing requires a logged-in user. It
					// forwards the same userInfo this screen received, which may be null.
					if (CheckUtil.checkUser(SettingActivity.this)) {
						intent.setClass(SettingActivity.this,
								EditInfoActivity.class);
						intent.putExtra("userinfo", userInfo);
						startActivity(intent);
					}
					break;
				case 1: // 修改个人偏好
					Intent intent1 = new Intent(SettingActivity.this,
							SelectLabelActivity.class);
					startActivity(intent1);
					break;
				case 2: // 修改密码
					startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class));
					break;
				default:
					break;
				}
			}
		});
		// 根据点击的条目选择不同的操作
		gv_setting_itemsbottom
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// One Intent is created with the listener and reused on every tap; setClass
					// sets the target again each time.
					Intent intent = new Intent();

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0: // 关于我们
							intent.setClass(SettingActivity.this,
									AboutNonggeActivity.class);
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("onresume", "onResume: ");
		// This needs token to be non-null; after either logout path it is "", which hides the
		// button.
		if (((MyApplication) getApplication()).token.isEmpty()) {
			bt_setting_logout.setVisibility(View.GONE);
		} else {
			bt_setting_logout.setVisibility(View.VISIBLE);
		}
	}
}
