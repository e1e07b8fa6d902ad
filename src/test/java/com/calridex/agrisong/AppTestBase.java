package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.SharedPreferenceUtil;

import com.calridex.agrisong.utils.Urlparams;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Starts the backend stand-in once and points the app at it through the address setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("agrisong.api", server.apiUrl());
        System.setProperty("agrisong.test.api", server.apiUrl());
    }

    @Before
    public void pointAppAtServer() {
        Urlparams.API_URL = server.apiUrl();
    }

    /** The app's own start; HomeActivity is never destroyed (its onDestroy exits the JVM). */
    protected HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Builds and sets up the screen with this intent (null for none). */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The activity's next started intent, which must open this screen. */
    protected static Intent assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The text of the TextView with this id in the view. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The first view under v showing this text, or null. */
    protected static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Presses OK in the latest confirm dialog. */
    protected static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete_ok).performClick();
    }

    /** Runs the main looper until the condition holds (answers of the HTTP client arrive there). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for this long, so that late work lands or is seen not to. */
    protected void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Signs a mobile in on the backend stand-in and stores the login as LoginActivity does; returns the token. */
    protected String signIn(String mobile) throws Exception {
        http("GET", "message_code/" + mobile, null, null);
        String code = server.lastSmsCode(mobile);
        String token = field(http("POST", "auth/loginbysms", "mobile=" + mobile + "&password=" + code, null), "token");
        String id = field(http("GET", "user", null, token), "id");
        MyApplication app = MyApplication.getInstance();
        app.token = token;
        app.getSelfUserInfo().setID(id);
        SharedPreferenceUtil.saveToCache(app, "userinfo", "token", token);
        SharedPreferenceUtil.saveToCache(app, "userinfo", "userid", id);
        return token;
    }

    /** The stand-in's file host, which answers every request with a picture, so a reply that is no JSON. */
    protected static String files() {
        return server.apiUrl().replace("api/", "files/");
    }

    /** A plain call to the backend stand-in, for setting up state the test does not exercise. */
    protected static String http(String method, String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer{" + token + "}");
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
