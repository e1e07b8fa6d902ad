/*
 * Login-screen tests, plus the type and dialogMessage helpers that the other test classes import
 * statically. They cover the SMS code buttons on three screens and their 60-second countdown, SMS
 * sign-in and the remembered mobile, bad input, restoring a login when the application is created
 * again, and QQ, Weibo and WeChat sign-in. The third-party logins are told apart by app.type,
 * which the test expects to be 2, 3 and 1.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.QQLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeLoginTest extends AppTestBase {
    /**
     * Casts the view to EditText, so an id that belongs to another kind of view throws
     * ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the message view of the most recent dialog; if no dialog has been shown,
     * getLatestDialog returns null and this throws NullPointerException.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_msg)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void smsCodeButtonsOfLoginRegisterAndResetGetACodeAndCountDown() throws Exception {
        // Each row holds a screen class, the id of its mobile field and the id of its get-code
        // button.
        Object[][] screens = {{LoginActivity.class, R.id.et_login_moblie, R.id.bt_button_getcertnum},
                {RegisterActivity.class, R.id.et_register_mobile, R.id.bt_register_getcertnum},
                {ResetpasswdActivity.class, R.id.et_resetpasswd_mobile, R.id.bt_resetpasswd_getcertnum}};
        for (int i = 0; i < screens.length; i++) {
            Activity a = Robolectric.buildActivity((Class<Activity>) screens[i][0]).setup().get();
            // Each screen uses its own mobile, 13908000100 to 13908000102, so the code lookup
            // cannot pick up a code from an earlier loop.
            String mobile = "1390800010" + i;
            type(a, (Integer) screens[i][1], mobile);
            Button b = a.findViewById((Integer) screens[i][2]);
            b.performClick();
            // The toast count runs across iterations, so screen i waits for the toast with count i
            // + 1; for example, the reset screen at i = 2 waits for the count to reach 3.
            int shown = i + 1;
            waitFor(() -> ShadowToast.shownToastCount() == shown);
            assertEquals("获取验证码成功", ShadowToast.getTextOfLatestToast());
            assertNotNull(server.lastSmsCode(mobile));
            assertFalse(b.isEnabled());
            assertEquals("60秒", b.getText().toString());
            // Moving the main looper on by 61 seconds lets the 60-second countdown run out, which
            // re-enables the button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(b.isEnabled());
        }
    }

    @Test
    public void smsSignInFromTheLoginPromptFillsTheProfileSignsIntoLiveAndIsRemembered() throws Exception {
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        shadowOf(Looper.getMainLooper()).idle();
        // While signed out, tapping fans shows a login prompt, and accepting it starts
        // LoginActivity from the home screen.
        home.findViewById(R.id.myfans).performClick();
        clickOk();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String mobile = "13908000200";
        http("GET", "message_code/" + mobile, null, null);
        type(login, R.id.et_login_moblie, mobile);
        // The SMS code goes into the password field; this screen signs in with either one.
        type(login, R.id.et_login_password, server.lastSmsCode(mobile));
        login.findViewById(R.id.bt_login_signin).performClick();
        MyApplication app = MyApplication.getInstance();
        // Both flags are needed: loginSucc marks the live sign-in and finishing marks the app
        // login.
        waitFor(() -> app.loginSucc && login.isFinishing());
        String id = app.getSelfUserInfo().getID();
        assertTrue(http("GET", "user", null, app.token).contains("\"id\":" + id + ","));
        // The user id and the token are both cached under "userinfo" so that the login can be
        // restored later.
        assertEquals(id, SharedPreferenceUtil.getFromCache(app, "userinfo", "userid"));
        assertEquals(app.token, SharedPreferenceUtil.getFromCache(app, "userinfo", "token"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh login screen fills in the last mobile that signed in.
        assertEquals(mobile, ((EditText) again.findViewById(R.id.et_login_moblie)).getText().toString());
    }

    @Test
    public void badMobileShowsItsDialogAndAWrongCodeShowsTheNotice() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A seven-digit number fails the format check and shows a dialog; no request is made.
        type(login, R.id.et_login_moblie, "1390800");
        login.findViewById(R.id.bt_login_signin).performClick();
        assertEquals("手机号码格式错误", dialogMessage());
        type(login, R.id.et_login_moblie, "13908000300");
        type(login, R.id.et_login_password, "123456");
        // A wrong code shows the notice view, leaves the button enabled for another attempt and
        // sets no token.
        login.findViewById(R.id.bt_login_signin).performClick();
        waitFor(() -> login.findViewById(R.id.notice).getVisibility() == View.VISIBLE);
        assertTrue(login.findViewById(R.id.bt_login_signin).isEnabled());
        assertEquals("", MyApplication.getInstance().token);
    }

    @Test
    public void restoredLoginSignsIntoLive() throws Exception {
        signIn("13908000400");
        MyApplication app = MyApplication.getInstance();
        // Running onCreate again, with the cached token present, should sign into live without any
        // login screen.
        app.onCreate();
        waitFor(() -> app.loginSucc);
    }

    @Test
    public void qqWeiboAndWeChatSignInsGetATokenAndCloseTheLoginScreen() throws Exception {
        MyApplication app = MyApplication.getInstance();
        LoginActivity qq = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The third-party entries are opened by tapping tv_thirdparty first.
        qq.findViewById(R.id.tv_thirdparty).performClick();
        qq.findViewById(R.id.tv_login_qq).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(qq).getNextStartedActivityForResult();
        Activity answer = Robolectric.buildActivity(QQLoginActivity.class, asked.intent).setup().get();
        // The result of the QQ login activity is passed back to the login screen, as the system
        // would do.
        shadowOf(qq).receiveResult(asked.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
        waitFor(() -> qq.isFinishing());
        assertEquals(2, app.type);
        assertTrue(http("GET", "user", null, app.token).contains("QQ用户"));

        LoginActivity weibo = Robolectric.buildActivity(LoginActivity.class).setup().get();
        weibo.findViewById(R.id.tv_login_weibo).performClick();
        waitFor(() -> weibo.isFinishing());
        assertEquals(3, app.type);
        assertTrue(http("GET", "user", null, app.token).contains("微博用户"));

        LoginActivity wx = Robolectric.buildActivity(LoginActivity.class).setup().get();
        wx.findViewById(R.id.tv_login_weixin).performClick();
        // WeChat is reported as not installed, so the test calls WXEntryActivity.onResp directly
        // with an auth code to complete the sign-in.
        assertEquals("您没有安装微信，建议安装后再试", ShadowToast.getTextOfLatestToast());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-8";
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().onResp(resp);
        waitFor(() -> wx.isFinishing());
        assertEquals(1, app.type);
        assertEquals(app.token, SharedPreferenceUtil.getFromCache(app, "userinfo", "token"));
    }
}
