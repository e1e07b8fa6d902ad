package com.calridex.agrisong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calridex.agrisong.utils.Urlparams;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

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
}
