package com.lanlarel.reels_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlarel.reels_app.Util.ApiConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ReelsServer;

/** Starts the API stand-in in-process for each test and points the app at it. */
public abstract class TestSupport {
    protected ReelsServer server;
    private HttpServer held;
    /** Counted down, it lets the server of holdFailures() answer. */
    protected final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = ReelsServer.start(0);
        ApiConstants.BASE_URL = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
        release.countDown();
        if (held != null) {
            held.stop(0);
        }
    }

    /** Points the app at a server that fails each call (500), but only once release is counted down. */
    protected void holdFailures() throws IOException {
        held = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        held.createContext("/", ex -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        held.start();
        ApiConstants.BASE_URL = "http://localhost:" + held.getAddress().getPort() + "/";
    }

    /** Runs the paused main looper until the condition holds (server replies arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
