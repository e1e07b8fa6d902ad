/*
 * Shows the signed-in user's avatar, nickname and mobile number. Views are bound once in onCreate.
 * onResume requests the "user" endpoint again each time the screen returns to the foreground, so
 * edits made on other screens appear when the user comes back. The request carries the token held
 * by MyApplication in an Authorization header.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.UserInfo;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

public class MineInfoActivity extends BaseActivity {
    private ImageView iv_mineinfo_avatar;
    private TextView tv_mineinfo_nickname, tv_mineinfo_mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mineinfo);
        findViewById(R.id.bt_mineinfo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_mineinfo_avatar = (ImageView) findViewById(R.id.iv_mineinfo_avatar);
        tv_mineinfo_nickname = (TextView) findViewById(R.id.tv_mineinfo_nickname);
        tv_mineinfo_mobile = (TextView) findViewById(R.id.tv_mineinfo_mobile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When CheckUtil.checkUser returns false the method stops here, so no request is sent and
        // the views keep their previous content.
        if (!CheckUtil.checkUser(this)) {
            return;
        }
        // The header value is "Bearer{", then the token, then "}", the same form MyMeetingActivity
        // sends.
        MyHttpHeader header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
        ((MyApplication) getApplication()).getClient().get(this, Urlparams.API_URL + "user", new Header[]{header}, null,
                new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UserInfo user = new Gson().fromJson(new String(responseBody), UserInfo.class);
                // ImageLoader fetches the avatar asynchronously from the returned URL into the
                // ImageView.
                ImageLoader.getInstance().displayImage(user.avatar, iv_mineinfo_avatar);
                tv_mineinfo_nickname.setText(user.nickname);
                tv_mineinfo_mobile.setText(user.mobile);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MineInfoActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
