/*
 * Handles WeChat SDK callbacks. onCreate hands the launching intent to the SDK, which calls onReq
 * or onResp, and the activity finishes once the result is handled. A share result is rebroadcast
 * as ACTION_SHARE_WEIXIN with a success flag. A successful authorization sends its code to the
 * backend's third-party login, which on a reply with a token stores it in the application and the
 * userinfo cache, then broadcasts ACTION_THIRD_LOGIN_WEIXIN. Any other response only finishes.
 */
package com.calridex.agrisong.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.calridex.agrisong.BaseActivity;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
        // If the SDK does not recognise the intent, no callback will come, so the activity closes
        // here; otherwise the callbacks finish it.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendMessageToWX.Resp) {
            Intent intentShare = new Intent("ACTION_SHARE_WEIXIN");
            // succ is true only for ERR_OK; a cancelled or refused share sends false.
            intentShare.putExtra("succ", resp.errCode == BaseResp.ErrCode.ERR_OK);
            sendBroadcast(intentShare);
            finish();
        } else if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            thirdLogin(((SendAuth.Resp) resp).code);
        } else {
            finish();
        }
    }

    private void thirdLogin(String code) {
        // The authorization code itself is what is kept under weixin_unionid, in the application
        // and the cache, unless it is empty.
        if (!code.equals("")) {
            ((MyApplication) getApplication()).weixin_unionid = code;
            SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "weixin_unionid", code);
        }
        RequestParams params = new RequestParams();
        // Type 1 is sent with the code and, after success, becomes the application's stored login
        // type.
        params.put("type", 1);
        params.put("thirdid", code);
        String thirdLoginUrl = Urlparams.API_URL + "auth/third_party_login";
        ((MyApplication) getApplication()).getClient().post(thirdLoginUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject objectWeixinLogin = null;
                try {
                    // When the reply parses but has no token, getString throws and the handler
                    // shows the reply's errmsg as a toast instead.
                    objectWeixinLogin = new JSONObject(new String(bytes));
                    String tokenForWeixinLogin = objectWeixinLogin.getString("token");
                    ((MyApplication) getApplication()).token = tokenForWeixinLogin;
                    ((MyApplication) getApplication()).type = 1;
                    SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "token", tokenForWeixinLogin);
                    // The cache holds strings, so the type is saved as "1".
                    SharedPreferenceUtil.saveToCache(getApplicationContext(), "userinfo", "type", String.valueOf(((MyApplication) getApplication()).type));
                    sendBroadcast(new Intent("ACTION_THIRD_LOGIN_WEIXIN"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        Toast.makeText(WXEntryActivity.this, objectWeixinLogin.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // The activity closes after success and after a reply without a token alike.
                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // An HTTP failure shows a fixed failure toast and closes without storing anything.
                Toast.makeText(WXEntryActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
