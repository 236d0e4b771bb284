package dailyweather.forecast.weatherlive;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Location.Geometry;
import dailyweather.forecast.weatherlive.models.Location.Location;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.utils.Utils;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server and points the app's hosts at it; waits on the main looper for answers;
 * makes places and asks the stub server what the app should show.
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

    /** A place as the app saves it: its name and coordinates. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The body of a GET, as UTF-8 text. */
    public static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stub server's forecast for these coordinates, asked at the app's own URL and decoded as the app does. */
    public static WeatherEntity forecast(double lat, double lng) throws IOException {
        return Utils.parseJsonData(Utils.decodeBase64(fetch(NetworkServices.getWeatherData(lat, lng))));
    }

    public static WeatherEntity forecast(Address place) throws IOException {
        return forecast(place.getGeometry().getLocation().getLat(), place.getGeometry().getLocation().getLng());
    }

    /**
     * Sets the default time zone to one where the clock now reads 20:xx, after the day's 6, 12 and
     * 18 o'clock. The caller puts the zone back after the test.
     */
    public static void evening() {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(32 - utcHour, 24) - 12)));
    }

    /** The stub's weather changes with the clock, so a value asked just before or just after the app's own request is right. */
    public static void assertOneOf(String shown, String before, String after) {
        assertTrue(shown + " is neither " + before + " nor " + after, shown.equals(before) || shown.equals(after));
    }
}
