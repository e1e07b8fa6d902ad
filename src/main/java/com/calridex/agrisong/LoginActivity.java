/*
 * Runs the login screen, where a user signs in with a mobile number and an SMS code or through QQ,
 * Weibo or WeChat. For the number-and-code path it validates the number, then sends a registration
 * request and an SMS-login request at the same time. On a token it stores it in MyApplication and
 * in the "userinfo" preferences, loads the profile and closes the screen. The QQ and Weibo paths
 * get an identity from their SDK, fetch the profile, post it to auth/third_party_login as type 2
 * or 3, save the returned token and type, and broadcast an action. A receiver listening for those
 * actions closes the screen.
 */
package com.calridex.agrisong;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.presents.LoginHelper;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MD5Utils;
import com.calridex.agrisong.utils.MobileCheckUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.calridex.agrisong.view.SendValidateButton;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared across async callbacks through MyApplication (token, type, qq_openid, weibo_uid,
 * getSelfUserInfo) and the "userinfo" preference group. Later screens can read the token and user
 * id from there.
 */
public class LoginActivity extends BaseActivity {

    /**
     * The same id is passed to createWXAPI and registerApp in onCreate, so both calls must keep
     * using one value.
     */
    private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";
    /**
     * Request code passed to requestPermissions in checkPermission. This class has no
     * onRequestPermissionsResult, so the code is never matched here.
     */
    private static final int REQUEST_PHONE_PERMISSIONS = 0;
    private EditText et_login_moblie, et_login_password;
    private CheckBox save_logininfo;
    private TextView tv_login_register, notice, tv_thirdparty;
    private TextView tv_login_qq, tv_login_weixin, tv_login_weibo;
    private Button bt_login_signin;
    private ImageButton ib_login_back;
    private SendValidateButton bt_button_getcertnum;
    private Tencent mTencent;
    private UserInfo mInfo;
    /**
     * Starts true and only changes when the checkbox fires a change. While it is true, successful
     * logins cache the username and token. While it is false, they overwrite the cached token with
     * "".
     */
    private boolean isCheck = true;
    private boolean isLogin = false;
    private ProgressBar login_progress;
    private IWXAPI api;
    private RelativeLayout login_methods;
    private Oauth2AccessToken mAccessToken;
    private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
    private BaseUiListener uiListener;
    /**
     * Kept as a field and rebuilt on every password login, just before the profile GET that sends
     * it.
     */
    private MyHttpHeader header;
    /**
     * Closes the screen when any of the three third-party login actions registered in onCreate is
     * broadcast. The QQ and Weibo handlers below send such a broadcast right before their own
     * finish().
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity.this.finish();
        }
    };
    /**
     * Marks which stage of the QQ flow the shared listener is in. While it is false, onComplete
     * expects the login result with openid and access_token. Once it is true, onComplete expects
     * the profile from getUserInfo. onActivityResult also reads it to decide whether to start the
     * profile request.
     */
    private boolean hasGotopenid = false;
    /**
     * Set once a valid Weibo token arrives in AuthListener. onActivityResult checks it in a branch
     * that has no statements.
     */
    private boolean hasGotWeiboUid;
    /**
     * Mirrors whether login_methods is visible, so the toggle on tv_thirdparty knows which way to
     * switch. It starts false, matching the first tap, which shows the panel.
     */
    private boolean login_methods_isShown = false;
    /**
     * Slide animations built in onCreate, each 500 ms and expressed in fractions of the view's own
     * height.
     */
    TranslateAnimation mShowAction = null;
    TranslateAnimation mHiddenAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On API 23 and later, asks at runtime for any of the two permissions not yet granted.
        // Below API 23 it does nothing.
        checkPermission();

        // Creates the WeChat API object and registers the app id before any SendAuth request can
        // be sent from the WeChat button.
        api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
        api.registerApp(APP_ID_WEIXIN);

        // Registered here and unregistered in onDestroy. The pairing must stay, or the receiver
        // would leak or unregisterReceiver would throw.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_THIRD_LOGIN_WEIXIN");
        intentFilter.addAction("ACTION_THIRD_LOGIN_QQ");
        intentFilter.addAction("ACTION_THIRD_LOGIN_WEIBO");
        registerReceiver(mReceiver, intentFilter);

        // A single Tencent instance serves the login call, the session check and building the
        // UserInfo profile request. It is bound to the application context rather than this
        // activity.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        uiListener = new BaseUiListener();

        // Holds the Weibo app key, redirect address and the comma-separated permission scopes. A
        // new SsoHandler is built from it on every Weibo button tap.
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sharesdk.cn", "email," +
                "direct_messages_read," +
                "direct_messages_write," +
                "friendships_groups_read," +
                "friendships_groups_write," +
                "statuses_to_me_read," +
                "follow_app_official_microblog,");

        et_login_moblie = (EditText) findViewById(R.id.et_login_moblie);
        et_login_password = (EditText) findViewById(R.id.et_login_password);
        bt_login_signin = (Button) findViewById(R.id.bt_login_signin);
        ib_login_back = (ImageButton) findViewById(R.id.ib_login_back);
        ib_login_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.finish();
            }
        });
        tv_login_register = (TextView) findViewById(R.id.tv_login_register);
        bt_button_getcertnum = (SendValidateButton) findViewById(R.id.bt_button_getcertnum);
        login_methods = (RelativeLayout) findViewById(R.id.login_methods);
        tv_thirdparty = (TextView) findViewById(R.id.tv_thirdparty);
        notice = (TextView) findViewById(R.id.notice);
        tv_login_qq = (TextView) findViewById(R.id.tv_login_qq);
        tv_login_weixin = (TextView) findViewById(R.id.tv_login_weixin);
        tv_login_weibo = (TextView) findViewById(R.id.tv_login_weibo);
        save_logininfo = (CheckBox) findViewById(R.id.save_logininfo);
        // Only keeps isCheck in step with the box. Nothing is saved at this point; the flag is
        // read later, when a token arrives.
        save_logininfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischeck) {
                isCheck = ischeck;
            }
        });
        TextView tv_login_forgetpasswd = (TextView) findViewById(R.id.tv_login_forgetpasswd);
        tv_login_forgetpasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goResetpasswdActivityIntent = new Intent(LoginActivity.this, ResetpasswdActivity.class);
                startActivity(goResetpasswdActivityIntent);
            }
        });
        login_progress = (ProgressBar) findViewById(R.id.login_progress);

        // Prefills the number field with the last cached username, which is saved only when a
        // login succeeded while isCheck was true. An empty cache value leaves the field untouched.
        String cacheUsername = SharedPreferenceUtil.getFromCache(
                getApplicationContext(), "userinfo", "username");
        if (!"".equals(cacheUsername)) {
            et_login_moblie.setText(cacheUsername);
        }

        // Moves the cursor to the end of the text whenever the field gains focus, so a prefilled
        // number can be extended or deleted from the end.
        et_login_moblie.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    et_login_moblie.setSelection(et_login_moblie.getText().length());
                }
            }
        });
        et_login_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    et_login_password.setSelection(et_login_password.getText().length());
                }
            }
        });
        // The network is checked first, so postLogin, along with its validation dialog, runs only
        // when a connection is available. Otherwise a toast is shown and nothing is sent.
        bt_login_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isNetworkAvailable(LoginActivity.this)) {
                    postLogin();
                } else {
                    Toast.makeText(LoginActivity.this, "无网络连接，请检查网络后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tv_login_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the WeChat app installed, only a toast is shown. Otherwise an
                // authorization request for the userinfo scope is sent with a fixed state string.
                // This activity registers no WeChat response handler, and the screen closes only
                // when an ACTION_THIRD_LOGIN_WEIXIN broadcast reaches mReceiver.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(LoginActivity.this, "您没有安装微信，建议安装后再试", Toast.LENGTH_SHORT).show();
                } else {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo";
                    api.sendReq(req);
                    Toast.makeText(LoginActivity.this, "正在打开微信...", Toast.LENGTH_LONG).show();
                }
            }
        });
        tv_login_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls login only when there is no valid QQ session. If a session is already
                // valid, the tap does nothing. The result comes back through onActivityResult to
                // uiListener.
                if (!mTencent.isSessionValid()) {
                    mTencent.login(LoginActivity.this, "all", uiListener);
                }
            }
        });
        tv_login_weibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new SsoHandler is created on each tap and kept in the field, because
                // onActivityResult must forward the authorization result to this same handler.
                mSsoHandler = new SsoHandler(LoginActivity.this, mAuthInfo);
                mSsoHandler.authorize(new AuthListener());
            }
        });
        tv_login_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goRegisterActivityIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(goRegisterActivityIntent);
                // Finishes this screen after opening registration, so going back from registration
                // does not return to login. The forgot-password link keeps this screen on the back
                // stack instead.
                finish();
            }
        });
        bt_button_getcertnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves focus to the password field, which is where the SMS code is typed.
                // postLogin sends that field's text both as the registration message_code and as
                // the SMS-login password.
                et_login_password.requestFocus();
                // The number is added to the path exactly as typed. It is not run through
                // checkData on this path.
                String getCodeUrl = Urlparams.API_URL + "message_code/" + et_login_moblie.getText().toString();
                ((MyApplication) getApplication()).getClient().get(getCodeUrl, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            JSONObject object = new JSONObject(new String(responseBody));
                            // An errcode of "" or "0" counts as success and starts the button's
                            // countdown. Any other value shows errmsg. If errcode is missing,
                            // getString throws, and the catch only logs the trace, so nothing is
                            // shown.
                            if ("".equals(object.getString("errcode")) || "0".equals(object.getString("errcode"))) {
                                Toast.makeText(LoginActivity.this, "获取验证码成功", Toast.LENGTH_SHORT).show();
                                bt_button_getcertnum.startTickWork();
                            } else {
                                Toast.makeText(LoginActivity.this, "获取失败" + object.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

                    }
                });
            }
        });

        // mShowAction moves the view from one full height below its place (Y 1.0) up to its place
        // (Y 0.0). mHiddenAction does the reverse, sliding it down by its own height.
        mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);
        mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(500);
        // Switches the third-party button panel between VISIBLE and GONE and swaps the label to
        // describe the next action. The flag is updated in the same branch so the next tap goes
        // the other way.
        tv_thirdparty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!login_methods_isShown) {
                    login_methods.setVisibility(View.VISIBLE);
                    login_methods_isShown = true;
                    tv_thirdparty.setText("隐藏第三方登录");
                } else {
                    login_methods.setVisibility(View.GONE);
                    login_methods_isShown = false;
                    tv_thirdparty.setText("显示第三方登录");
                }
            }
        });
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
     * Posts a registration for the mobile number with the given SMS code and a generated password,
     * sent twice as password and password_confirmation. postLogin sends its own SMS-login request
     * right after this one without waiting. The two responses can arrive in either order, and each
     * success handler may store a token and finish().
     */
    private void tryRegister(String mobile, String message_code) {
        String url = Urlparams.API_URL + "auth/register";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("message_code", message_code);
        // The registration password is 32 random hex characters from randomPassword, passed
        // through MD5Utils.getDegist. The user never sees it, and the same string fills both
        // password fields.
        String initialPassword = MD5Utils.getDegist(randomPassword());
        params.put("password", initialPassword);
        params.put("password_confirmation", initialPassword);
        ((MyApplication) getApplication()).getClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject loginResultJson = new JSONObject(new String(bytes));
                    String token = loginResultJson.getString("token");
                    // getString throws when "token" is missing. The catch below then only prints
                    // the trace, so no token is stored, no toast is shown, and the screen stays
                    // open.
                    if (token != null) {
                        ((MyApplication) getApplication()).token = token;
                        // Caching follows the same rule as password login. With isCheck, the
                        // username and token are saved. Without it, only the cached token is
                        // blanked, and any cached username stays.
                        if (isCheck) {
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "username", mobile);
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "token", token);
                        } else {
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "token", "");
                        }
                        Toast.makeText(LoginActivity.this, "新用户注册成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * Fills 16 bytes from SecureRandom and renders each byte as two lowercase hex digits, giving
     * 32 characters.
     */
    private static String randomPassword() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a Byte as unsigned for %x, so -1 becomes "ff" and 10 becomes "0a".
            // Every byte therefore adds exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Collects READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE only when not yet granted, then
     * requests them in one dialog. When both are already granted the list stays empty and no
     * request is made.
     */
    private void checkPermission() {
        List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionsList.size() != 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PHONE_PERMISSIONS);
            }
        }
    }

    /**
     * The text of both fields is read once, before the async calls start, so later edits do not
     * change what is sent or cached. If checkData fails, it shows a dialog and nothing is sent.
     */
    private void postLogin() {
        final String userName = et_login_moblie.getText().toString();
        final String passWord = et_login_password.getText().toString();
        if (checkData()) {
            // Registration is attempted with the entered code before the SMS login request
            tryRegister(userName, passWord);
            // The button is greyed out and disabled until a response arrives, so the same login
            // cannot be sent twice. The no-token branch and onFailure restore its label, colour
            // and enabled state. The token branch leaves it disabled because the screen finishes.
            bt_login_signin.setText("正在登录……");
            bt_login_signin.setBackgroundColor(Color.GRAY);
            bt_login_signin.setEnabled(false);
            String url = Urlparams.API_URL + "auth/loginbysms";
            RequestParams params = new RequestParams();
            params.put("mobile", userName);
            params.put("password", passWord);
            ((MyApplication) getApplication()).getClient().post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The progress bar becomes visible only once a success response is in.
                    // onProgress may already have set its value during the transfer.
                    login_progress.setVisibility(View.VISIBLE);
                    String token = null;
                    try {
                        // A body that is not JSON or has no "token" key leaves token null. That
                        // sends control to the else branch, which shows the notice and re-enables
                        // the button.
                        token = new JSONObject(new String(responseBody)).getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("logindebug", "onSuccess: " + "token received=" + (token != null));
                    // A token must be non-null and non-empty to count. An empty string is treated
                    // the same as a missing token.
                    if (token != null && (!token.equals(""))) {
                        ((MyApplication) getApplication()).token = token;
                        // With isCheck, the username and token are saved. Without it, only the
                        // cached token is overwritten with "". The username saved by an earlier
                        // login stays and still prefills the field next time.
                        if (isCheck) {
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "username", userName);
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "token", token);
                        } else {
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "token", "");
                        }
                        // Requests the user record with an Authorization header built as "Bearer"
                        // followed by the token inside braces. The header is sent on this one GET.
                        String idUrl = Urlparams.API_URL + "user";
                        header = new MyHttpHeader("Authorization", "Bearer" +
                                "{" + ((MyApplication) getApplication()).token + "}");
                        ((MyApplication) getApplication()).getClient().
                                get(LoginActivity.this, idUrl,
                                        new Header[]{header}, null,
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                Gson gson = new Gson();
                                                // Gson maps the body onto the UserInfo bean. The
                                                // mobile, nickname and numeric id are then copied
                                                // into the app-wide user info, and the id is also
                                                // stored as "userid" in the preferences.
                                                com.calridex.agrisong.bean.UserInfo userInfo = gson.fromJson(new String(bytes),
                                                        com.calridex.agrisong.bean.UserInfo.class);
                                                ((MyApplication) getApplication()).getSelfUserInfo().setUserPhone(userInfo.mobile);
                                                ((MyApplication) getApplication()).getSelfUserInfo().setUserName(userInfo.nickname);
                                                ((MyApplication) getApplication()).getSelfUserInfo().setID("" + userInfo.id);
                                                SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "userid", "" + userInfo.id);
                                                // Passes the user id as a string and an empty second
                                                // argument to LoginHelper.iLiveLogin once the
                                                // profile is loaded.
                                                LoginHelper.iLiveLogin("" + userInfo.id, "");
                                            }

                                            @Override
                                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                            }

                                            // onFinish runs after either onSuccess or onFailure,
                                            // so the screen closes once the profile request ends,
                                            // whether or not the profile was loaded.
                                            @Override
                                            public void onFinish() {
                                                super.onFinish();
                                                finish();
                                            }
                                        });
                    } else {
                        // This branch handles a missing or empty token. It shows the notice,
                        // restores the sign-in button, hides the progress bar and blanks the
                        // cached token, so an older token is not reused.
                        try {
                            notice.setVisibility(View.VISIBLE);
                            bt_login_signin.setText("登录");
                            bt_login_signin.setBackgroundColor(getResources().getColor(R.color.text_home));
                            bt_login_signin.setEnabled(true);
                            login_progress.setVisibility(View.INVISIBLE);
                            SharedPreferenceUtil.saveToCache(
                                    getApplicationContext(), "userinfo", "token", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // Runs on transport errors or non-2xx statuses. It restores the button and logs
                // the status and body, with a null body logged as "". The progress bar visibility
                // and the cached token are left as they are.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    Toast.makeText(LoginActivity.this, "请求失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                    bt_login_signin.setText("登录");
                    bt_login_signin.setBackgroundColor(getResources().getColor(R.color.text_home));
                    bt_login_signin.setEnabled(true);
                    Log.d("logindebug", "onFailure: statusCode=" + statusCode + "message="
                            + (responseBody == null ? "" : new String(responseBody)));
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // Skips the update when the total size is not positive, which avoids dividing
                    // by zero. The product is taken in long before the cast, so large sizes do not
                    // overflow. For example, 512 of 2048 bytes sets 25.
                    if (totalSize > 0) {
                        login_progress.setProgress((int) ((bytesWritten * 100) / totalSize));
                    }
                }
            });
        }
    }

    /**
     * Valid only when MobileCheckUtil accepts the number. Otherwise a dialog is shown and false is
     * returned. The password field is not checked here.
     */
    private boolean checkData() {
        boolean config = false;
        String mobile = et_login_moblie.getText().toString();
        if (MobileCheckUtil.checkMobile(mobile)) {
            config = true;
        } else {
            new DialogUtil(this).showDialog("用户登录", "手机号码格式错误", "确定", "");
        }
        return config;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity onTouchEvent only receives touches that no view consumed. Such a touch toggles
        // the soft keyboard before normal handling continues.
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate, so the broadcast receiver does not
        // outlive the activity.
        unregisterReceiver(mReceiver);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gives the result to the Tencent SDK first, which can call uiListener.onComplete and set
        // hasGotopenid. The check further down then sees the new value within the same result.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);

        // mSsoHandler is null until the Weibo button is first tapped, so results from other flows
        // reach the handler only after that.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // Once the openid is known, requests the QQ profile with a new BaseUiListener. Its
        // onComplete runs in the profile stage because hasGotopenid is still true.
        if (hasGotopenid) {
            mInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
            mInfo.getUserInfo(new BaseUiListener());
        }

        if (hasGotWeiboUid) {
        }
    }

    /**
     * Handles both QQ callbacks, and the hasGotopenid flag decides how a response is read. First
     * comes the login result with openid and access_token, then the profile, which is sent to the
     * backend as a type 2 third-party login.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Log.e("qqlogin", "onComplete");
            // Profile stage: reads the avatar, nickname and gender, then builds the third-party
            // login with the openid stored on MyApplication during the first stage.
            if (hasGotopenid) {
                try {
                    String avatar = ((JSONObject) response).getString("figureurl_qq_2");
                    String nickname = ((JSONObject) response).getString("nickname");
                    String gender = ((JSONObject) response).getString("gender");
                    RequestParams params = new RequestParams();
                    params.put("type", 2);
                    params.put("thirdid", ((MyApplication) getApplication()).qq_openid);
                    params.put("nickname", nickname.trim());
                    params.put("avatar", avatar);
                    // Only a trimmed gender equal to the literal in this line maps to "male".
                    // Every other value, including an empty one, is sent as "female".
                    params.put("gender", (gender.trim().equals("男") ? "male" : "female"));
                    // The flag is cleared before the post is sent, so a later onActivityResult
                    // does not start another profile request and the next onComplete is read as a
                    // login result again.
                    hasGotopenid = false;
                    String thirdLoginUrl = Urlparams.API_URL + "auth/third_party_login";
                    ((MyApplication) getApplication()).getClient().
                            post(thirdLoginUrl, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    Log.e("qqlogin", "onSuccess:Third");
                                    JSONObject objectQQLogin = null;
                                    try {
                                        objectQQLogin = new JSONObject(new String(bytes));
                                        // On a token, saves it and type 2 both in MyApplication
                                        // and in the preferences, broadcasts ACTION_THIRD_LOGIN_QQ
                                        // and finishes. This screen's own receiver also gets the
                                        // broadcast, which calls finish as well.
                                        String tokenForQQLogin = objectQQLogin.getString("token");
                                        ((MyApplication) getApplication()).token = tokenForQQLogin;
                                        ((MyApplication) getApplication()).type = 2;
                                        SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "token", tokenForQQLogin);
                                        SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "type", String.valueOf(((MyApplication) getApplication()).type));
                                        Intent intentLoginSuccess = new Intent("ACTION_THIRD_LOGIN_QQ");
                                        sendBroadcast(intentLoginSuccess);
                                        finish();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        try {
                                            // Reached when the body parsed as JSON but had no
                                            // token. It shows the server's errmsg and closes the
                                            // screen. If errmsg is also missing, only the trace is
                                            // printed.
                                            Toast.makeText(LoginActivity.this, objectQQLogin.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                            finish();
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                    }

                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Login stage: stores a non-empty openid in MyApplication and the preferences,
                // gives the openid and token to the Tencent instance so getUserInfo can
                // authenticate, and only then moves the flow to the profile stage.
                try {
                    String qq_openid = ((JSONObject) response).getString("openid");
                    String access_token = ((JSONObject) response).getString("access_token");
                    if (!qq_openid.equals("")) {
                        ((MyApplication) getApplication()).qq_openid = qq_openid;
                        SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "qq_openid", qq_openid);
                    }
                    mTencent.setOpenId(qq_openid);
                    mTencent.setAccessToken(access_token, "36000");
                    hasGotopenid = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onError(UiError e) {
            // SDK errors are only logged with their code, message and detail. The flag and the UI
            // are left as they are.
            Log.e("onError:", "code:" + e.errorCode + ", msg:"
                    + e.errorMessage + ", detail:" + e.errorDetail);
        }

        @Override
        public void onCancel() {
            // A cancelled QQ login shows a toast and leaves hasGotopenid unchanged.
            Toast.makeText(LoginActivity.this, "取消登录", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Receives the Weibo authorization result from SsoHandler. With a valid token, it starts the
     * profile lookup handled by ApiListener.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            Log.e("weibo", "onComplete");
            // An invalid token ends the flow here, with no message and no request.
            mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
            if (mAccessToken.isSessionValid()) {
                // The uid is stored in MyApplication and the preferences only when it is
                // non-empty. The profile request below is sent with it either way.
                if (!mAccessToken.getUid().equals("")) {
                    ((MyApplication) getApplication()).weibo_uid = mAccessToken.getUid();
                    SharedPreferenceUtil.saveToCache(
                            getApplicationContext(), "userinfo", "weibo_uid", mAccessToken.getUid());
                }
                hasGotWeiboUid = true;

                String userInfoUrl = "https://api.weibo.com/2/users/show.json";
                WeiboParameters params = new WeiboParameters("YOUR_WEIBO_APP_KEY");
                params.put("access_token", mAccessToken.getToken());
                params.put("uid", mAccessToken.getUid());
                AsyncWeiboRunner runner = new AsyncWeiboRunner(LoginActivity.this);
                // Requests the user's profile with the access token and uid. The JSON reply goes
                // to ApiListener.onComplete.
                runner.requestAsync(userInfoUrl, params, "GET", new ApiListener());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }
    }

    /**
     * Turns the Weibo profile into a type 3 third-party login and handles the backend reply the
     * same way as the QQ flow, broadcasting ACTION_THIRD_LOGIN_WEIBO instead.
     */
    class ApiListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            Log.e("weibo", response);
            try {
                JSONObject result = new JSONObject(response);
                String name = result.getString("screen_name");
                String profile_image_url = result.getString("profile_image_url");
                String gender = result.getString("gender");
                RequestParams params = new RequestParams();
                params.put("type", 3);
                params.put("thirdid", mAccessToken.getUid());
                params.put("nickname", name);
                params.put("avatar", profile_image_url);
                // A trimmed gender of "m" is sent as "male". Any other value is sent as "female".
                params.put("gender", (gender.trim().equals("m") ? "male" : "female"));

                String thirdLoginUrl = Urlparams.API_URL + "auth/third_party_login";
                ((MyApplication) getApplication()).getClient().
                        post(thirdLoginUrl, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                Log.e("qqlogin", "onSuccess:Third");
                                JSONObject objectWeiboLogin = null;
                                try {
                                    objectWeiboLogin = new JSONObject(new String(bytes));
                                    // On a token, saves it and type 3 to MyApplication and the
                                    // preferences, broadcasts the Weibo action and finishes the
                                    // screen.
                                    String tokenForWeiboLogin = objectWeiboLogin.getString("token");
                                    ((MyApplication) getApplication()).token = tokenForWeiboLogin;
                                    ((MyApplication) getApplication()).type = 3;
                                    SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "type", String.valueOf(((MyApplication) getApplication()).type));
                                    SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "token", tokenForWeiboLogin);
                                    Intent intentLoginSuccess = new Intent("ACTION_THIRD_LOGIN_WEIBO");
                                    sendBroadcast(intentLoginSuccess);
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    try {
                                        // Reached when the reply parsed but had no token. It shows
                                        // errmsg and closes the screen. If errmsg is also missing,
                                        // only the trace is printed.
                                        Toast.makeText(LoginActivity.this, objectWeiboLogin.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                            }
                        });
            } catch (JSONException e) {
                // A profile without screen_name, profile_image_url or gender stops here, and no
                // backend login is sent.
                e.printStackTrace();
            }

        }

        @Override
        public void onWeiboException(WeiboException e) {

        }
    }
}
