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
    private HttpServer fake;
    /** Counted down, it lets the server of holdFailures() answer. */
    protected CountDownLatch release = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        server = ReelsServer.start(0);
        ApiConstants.BASE_URL = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
        release.countDown();
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** Points the app at a server (in place of an earlier one) that gives every call this reply. */
    protected void fakeReply(int code, String body) throws IOException {
        if (fake != null) {
            fake.stop(0);
        }
        CountDownLatch gate = release;
        fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fake.createContext("/", ex -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(code, body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        fake.start();
        ApiConstants.BASE_URL = "http://localhost:" + fake.getAddress().getPort() + "/";
    }

    /** Points the app at a server that fails each call (500), but only once release is counted down. */
    protected void holdFailures() throws IOException {
        release = new CountDownLatch(1);
        fakeReply(500, "oops");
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
