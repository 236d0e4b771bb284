package dailyweather.forecast.weatherlive;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server and points the app's hosts at it; waits on the main looper for answers.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("weatherlive.host", server.baseUrl());
        return server;
    }

    /** Idles the main looper (where Volley answers) until the condition holds, 15 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
