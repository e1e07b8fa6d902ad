package com.calridex.agrisong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.presents.LoginHelper;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the live-meeting tests: a signed-in user, meetings set up on the stand-in, dialogs pressed by text. */
abstract class MeetingTestBase extends AppTestBase {
    String token;

    /** Signs in on the backend and the iLive SDK as the app does. */
    String login(String mobile) throws Exception {
        token = signIn(mobile);
        LoginHelper.iLiveLogin(mobile, "");
        waitFor(() -> MyApplication.getInstance().loginSucc);
        return token;
    }

    static int publish(String token, String form) throws Exception {
        String r = http("POST", "meetings", "name=会&time=2026-1-1 08:00-09:00&category_id=1&" + form, token);
        return Integer.parseInt(r.replaceAll(".*\"meeting\":\\{\"id\":(\\d+).*", "$1"));
    }

    static MeetingDetail meeting(int id, String token) throws Exception {
        return new Gson().fromJson(http("GET", "meetings/" + id, null, token), MeetingDetail.class);
    }

    /** Opens the detail page with the extras a meeting list gives it. */
    MeetingDetailActivity detail(int id) throws Exception {
        MeetingDetail d = meeting(id, token);
        MyApplication.getInstance().getSelfUserInfo().setIsCreater(
                Integer.toString(d.published_user_id).equals(MyApplication.getInstance().getSelfUserInfo().getID()));
        return Robolectric.buildActivity(MeetingDetailActivity.class,
                new Intent().putExtra("roomnum", id).putExtra("meeting", d)).setup().get();
    }

    /** Waits for the activity's next start of the named screen, skipping permission requests. */
    Intent started(Activity from, String cls) throws Exception {
        Intent[] i = new Intent[1];
        waitFor(() -> {
            i[0] = shadowOf(from).getNextStartedActivity();
            return i[0] != null && i[0].getComponent() != null && i[0].getComponent().getClassName().endsWith(cls);
        });
        return i[0];
    }

    <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        return open(cls, started(from, cls.getName()));
    }

    /** Clicks the view showing this text in the latest dialog. */
    static void press(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String clip(Context c) {
        return String.valueOf(((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
    }
}
