/*
 * Robolectric tests for the account screens: registration, SMS password reset and change, the
 * settings logout and test-mode switch, feedback, profile editing with an avatar upload, and label
 * choice. Each test drives an activity through its views. It follows the intent that screen starts
 * into the next one with assertOpened and open. It then checks toasts, the latest dialog's
 * message, cached preferences and the user record the server returns over http. SMS codes are
 * first requested over http so that server.lastSmsCode has one to read. Tests that redirect the
 * static Urlparams.API_URL set it back to server.apiUrl() as their last step.
 */
package com.calridex.agrisong;

import static com.calridex.agrisong.HomeLoginTest.dialogMessage;
import static com.calridex.agrisong.HomeLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HomeAccountTest extends AppTestBase {
    @Test
    public void registerShowsTheAgreementRefusesMismatchedPasswordsAndSignsUp() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tv_login_register).performClick();
        // assertOpened returns the intent that login started, so the register screen is built from
        // the same extras the app passed.
        RegisterActivity reg = open(RegisterActivity.class, assertOpened(login, RegisterActivity.class));
        reg.findViewById(R.id.tv_register_agreement).performClick();
        // The agreement link is not opened in a browser; it goes to BannerActivity with the page
        // address in its "url" extra.
        assertEquals("http://www.company.example/app/agreement.html", assertOpened(reg, BannerActivity.class).getStringExtra("url"));
        String mobile = "13908000600";
        // Asking the server for a code first is what gives lastSmsCode a value to type into the
        // code field.
        http("GET", "message_code/" + mobile, null, null);
        type(reg, R.id.et_register_mobile, mobile);
        type(reg, R.id.et_register_certnum, server.lastSmsCode(mobile));
        type(reg, R.id.et_register_passwd, "secret1");
        // The confirmation deliberately differs from the password, so the first submit must stop
        // at the mismatch dialog without sending anything.
        type(reg, R.id.et_register_passwdconf, "secret2");
        reg.findViewById(R.id.bt_register_postreg).performClick();
        assertEquals("密码为空或两次密码不一致", dialogMessage());
        type(reg, R.id.et_register_passwdconf, "secret1");
        reg.findViewById(R.id.bt_register_postreg).performClick();
        // Registration completes asynchronously; the screen finishing is the signal that the
        // server accepted it, and the success toast is checked only after that.
        waitFor(() -> reg.isFinishing());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // Fetching the user with the token the app now holds, and finding the mobile in it, proves
        // that the token belongs to the new account.
        assertTrue(http("GET", "user", null, MyApplication.getInstance().token).contains(mobile));
    }

    @Test
    public void resetThePasswordBySmsThenChangeItFromSettings() throws Exception {
        String mobile = "13908000700";
        // The account must already exist, since a reset only applies to a registered mobile.
        signIn(mobile);
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tv_login_forgetpasswd).performClick();
        ResetpasswdActivity reset = open(ResetpasswdActivity.class, assertOpened(login, ResetpasswdActivity.class));
        http("GET", "message_code/" + mobile, null, null);
        type(reset, R.id.et_resetpasswd_mobile, mobile);
        type(reset, R.id.et_resetpasswd_certNum, server.lastSmsCode(mobile));
        type(reset, R.id.et_resetpasswd_passwd, "newpass");
        type(reset, R.id.et_resetpasswd_passwdconf, "newpass");
        reset.findViewById(R.id.bt_resetpasswd_commit).performClick();
        waitFor(() -> reset.isFinishing());
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        // A successful reset sends the user back to the login screen instead of signing them in.
        assertOpened(reset, LoginActivity.class);
        SettingActivity setting = open(SettingActivity.class, null);
        ((GridView) setting.findViewById(R.id.gv_setting_itemstop)).performItemClick(null, 2, 2);
        ChangePasswordActivity change = open(ChangePasswordActivity.class, assertOpened(setting, ChangePasswordActivity.class));
        // The old password must be the one just set by the reset, or the change would be refused
        // by the server.
        type(change, R.id.et_changepasswd_old, "newpass");
        type(change, R.id.et_changepasswd_new, "again1");
        type(change, R.id.et_changepasswd_newconfirm, "again2");
        change.findViewById(R.id.bt_changepasswd_commit).performClick();
        // As in registration, differing new passwords are rejected locally with a dialog before
        // any request is made.
        assertEquals("两次新密码不一致", dialogMessage());
        type(change, R.id.et_changepasswd_newconfirm, "again1");
        change.findViewById(R.id.bt_changepasswd_commit).performClick();
        waitFor(() -> change.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenAboutLogOutAndLogOutIntoTestModeOnTheAddressSetting() throws Exception {
        signIn("13900000000");
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        // Idling the main looper runs the pending fragment switch, so the mine tab exists before
        // its nickname is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        // The nickname "测试账号" is what the server returns for this mobile; waiting for it ensures
        // the profile has loaded before settings opens.
        waitFor(() -> "测试账号".equals(text(home, R.id.tv_minefrag_nickname)));
        ((GridView) home.findViewById(R.id.gv_minefrag_itemsbottom)).performItemClick(null, 0, 0);
        // toSetting is kept so that the settings screen can be opened a second time, in its
        // logged-out state, with the same intent.
        Intent toSetting = assertOpened(home, SettingActivity.class);
        SettingActivity setting = open(SettingActivity.class, toSetting);
        ((GridView) setting.findViewById(R.id.gv_setting_itemsbottom)).performItemClick(null, 0, 0);
        assertOpened(setting, AboutNonggeActivity.class);
        setting.findViewById(R.id.bt_setting_logout).performClick();
        // Logout only happens after the confirmation dialog is accepted.
        clickOk();
        assertTrue(setting.isFinishing());
        MyApplication app = MyApplication.getInstance();
        // Logging out clears the token both in memory and in the "userinfo" cache, and sets each
        // to an empty string rather than removing it.
        assertEquals("", app.token);
        assertEquals("", SharedPreferenceUtil.getFromCache(app, "userinfo", "token"));
        SettingActivity again = open(SettingActivity.class, toSetting);
        // Once logged out, settings hides the normal logout button and shows only the test-mode
        // one.
        assertEquals(View.GONE, again.findViewById(R.id.bt_setting_logout).getVisibility());
        again.findViewById(R.id.bt_setting_logout_test).performClick();
        clickOk();
        // Switching to test mode closes the running home screen and starts a fresh one.
        assertTrue(home.isFinishing());
        HomeActivity testHome = open(HomeActivity.class, assertOpened(again, HomeActivity.class));
        // The new home shows a green tab bar and keeps API_URL at the test server's address.
        assertEquals(Color.GREEN, ((ColorDrawable) testHome.findViewById(R.id.rg_homeindex).getBackground()).getColor());
        assertEquals(server.apiUrl(), Urlparams.API_URL);
    }

    @Test
    public void feedbackRefusesEmptyContentAndSends() throws Exception {
        signIn("13908000800");
        FaqActivity faq = open(FaqActivity.class, null);
        faq.findViewById(R.id.bt_faq_pub).performClick();
        // Empty content is refused with a toast before any request is sent.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        type(faq, R.id.et_faq_content, "希望增加更多品种");
        faq.findViewById(R.id.bt_faq_pub).performClick();
        waitFor(() -> faq.isFinishing());
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedFeedbackKeepsItsTextAndAFailedPasswordChangeSaysSo() throws Exception {
        signIn("13908000810");
        // Pointing API_URL at OrdersTest.DEAD makes every request from these screens fail with the
        // connection-failure toast.
        Urlparams.API_URL = OrdersTest.DEAD;
        FaqActivity faq = open(FaqActivity.class, null);
        type(faq, R.id.et_faq_content, "希望增加更多品种");
        faq.findViewById(R.id.bt_faq_pub).performClick();
        waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed send the feedback screen stays open and keeps what the user typed.
        assertEquals("希望增加更多品种", text(faq, R.id.et_faq_content));
        ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
        type(change, R.id.et_changepasswd_old, "old123");
        type(change, R.id.et_changepasswd_new, "new123");
        type(change, R.id.et_changepasswd_newconfirm, "new123");
        // The latest toast already reads "连接服务器失败" from the feedback attempt, so the test waits
        // for the toast count to grow; waiting on the text alone would pass at once.
        int shown = ShadowToast.shownToastCount();
        change.findViewById(R.id.bt_changepasswd_commit).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
        // Restores the server address for the tests that follow.
        Urlparams.API_URL = server.apiUrl();
    }

    @Test
    public void editProfileLoadsUploadsAPickedAvatarRefusesAWrongGenderAndSaves() throws Exception {
        String token = signIn("13908000900");
        // Sets a nickname and a gender on the server directly, using the app's "Bearer{token}"
        // header form, so that the screen has values to load.
        new OkHttpClient().newCall(new Request.Builder().url(server.apiUrl() + "user").header("Authorization", "Bearer{" + token + "}")
                .patch(new FormBody.Builder().add("nickname", "小花").add("gender", "female").build()).build()).execute().close();
        EditInfoActivity edit = open(EditInfoActivity.class, null);
        waitFor(() -> "小花".equals(text(edit, R.id.et_editinfo_name)));
        // The server's "female" is shown on screen as "女".
        assertEquals("女", text(edit, R.id.et_editinfo_gender));
        edit.findViewById(R.id.rl_editinfo_avatar).performClick();
        // Tapping the avatar starts a pick activity for a result, whose intent carries the file
        // Uri for the chosen image in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The screen creates that output file before it starts the picker; the test then copies
        // face.png into it to stand for the picked image.
        assertTrue(picked.exists());
        try (InputStream in = new URL(files() + "face.png").openStream()) {
            Files.copy(in, picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Delivering RESULT_OK makes the screen upload the file, and the server then holds an
        // avatar address starting with "http".
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, null);
        waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(http("GET", "user", null, token).contains("\"avatar\":\"http"));
        // "男人" is refused, while "男" below is accepted and stored as "male".
        type(edit, R.id.et_editinfo_gender, "男人");
        edit.findViewById(R.id.tv_editinfo_save).performClick();
        assertEquals("请输入正确的性别", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_editinfo_name, "老王");
        type(edit, R.id.et_editinfo_gender, "男");
        type(edit, R.id.et_editinfo_age, "30");
        edit.findViewById(R.id.tv_editinfo_save).performClick();
        waitFor(() -> edit.isFinishing());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String user = http("GET", "user", null, token);
        // The save sends the nickname, the gender mapped to "male" and the age as the number 30.
        assertTrue(user.contains("\"nickname\":\"老王\"") && user.contains("\"gender\":\"male\"") && user.contains("\"age\":30"));
    }

    @Test
    public void editProfileClosesWithItsMessageWhenTheAddressListIsNotAList() throws Exception {
        signIn("13908000910");
        // Every request of the screen then gets the update check's object, the address list too.
        Urlparams.API_URL = server.apiUrl() + "app_updates?";
        EditInfoActivity edit = open(EditInfoActivity.class, null);
        // The screen closes itself with the profile-load failure toast when it cannot use the
        // address-list response.
        waitFor(() -> edit.isFinishing());
        assertEquals("个人信息获取失败,请重试", ShadowToast.getTextOfLatestToast());
        Urlparams.API_URL = server.apiUrl();
    }

    @Test
    public void chooseALabelFromSettingsSavesTheTappedOne() throws Exception {
        // No sign-in is needed to open settings and choose a label.
        SettingActivity setting = open(SettingActivity.class, null);
        ((GridView) setting.findViewById(R.id.gv_setting_itemstop)).performItemClick(null, 1, 1);
        SelectLabelActivity select = open(SelectLabelActivity.class, assertOpened(setting, SelectLabelActivity.class));
        // Going back before a label is saved is refused with a toast, and the screen stays open.
        select.onBackPressed();
        assertEquals("请选择标签后点击下方完成按钮", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        ViewGroup cloud = select.findViewById(R.id.cloudlayout);
        // Labels arrive from the server and are added to the cloud layout; waiting for more than
        // one child ensures the list has loaded.
        waitFor(() -> cloud.getChildCount() > 1);
        TextView first = (TextView) cloud.getChildAt(0);
        // The finish button cannot be clicked until a label has been tapped.
        assertFalse(select.findViewById(R.id.bt_select_finish).isClickable());
        first.performClick();
        select.findViewById(R.id.bt_select_finish).performClick();
        assertTrue(select.isFinishing());
        // The tapped label's text is saved under "selectCropChineseName" in the "userinfo" cache.
        assertEquals(first.getText().toString(), SharedPreferenceUtil.getFromCache(select, "userinfo", "selectCropChineseName"));
    }
}
