package dailyweather.forecast.weatherlive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;
import dailyweather.forecast.weatherlive.database.DataCache;
import dailyweather.forecast.weatherlive.fragments.HomeFragment;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.models.WeatherUpdate;
import dailyweather.forecast.weatherlive.utils.Utils;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.forecast;
import static dailyweather.forecast.weatherlive.TestSupport.place;
import static dailyweather.forecast.weatherlive.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules the home page rests on: the circular pager and the 30-minute cache, refresh and offline. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    static final double TOKYO_LAT = 35.6762, TOKYO_LNG = 139.6503, SYDNEY_LAT = -33.8688, SYDNEY_LNG = 151.2093;
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        Map<String, Object> cache = DataCache.getInstance().getStringKeyMap();
        if (cache != null) cache.clear();
        controller = startHome(true, place("London", LONDON_LAT, LONDON_LNG), place("Tokyo", TOKYO_LAT, TOKYO_LNG),
                place("Sydney", SYDNEY_LAT, SYDNEY_LNG));
        home = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private View waitForMax(String expected) throws InterruptedException {
        TestSupport.waitFor("a max of " + expected, () -> shownPage(home) != null
                && expected.equals(text(shownPage(home), R.id.tvMaxTemperature)));
        return shownPage(home);
    }

    private String stubMax(double lat, double lng) throws Exception {
        return f(forecast(lat, lng).getDaily().getData().get(0).getTemperatureMax());
    }

    /** Lets a smooth scroll finish, as drawing frames would (Robolectric draws none). */
    private static void settle(ViewPager pager) {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            pager.computeScroll();
        }
        idle();
    }

    @Test
    public void pagerHasAPagePerPlaceAndTheAdWrapsItsEndsRoundAndLoadsThePageShown() throws Exception {
        ViewPager pager = home.findViewById(R.id.pager);
        AdapterPagerWeather adapter = (AdapterPagerWeather) pager.getAdapter();
        // London, Tokyo, Sydney, the ad: four pages and a copy of each end beyond the other end.
        assertEquals(6, adapter.getCount());
        assertEquals(1, pager.getCurrentItem());
        String londonMax = stubMax(LONDON_LAT, LONDON_LNG);
        waitForMax(londonMax);
        assertEquals("London", title(home));

        pager.setCurrentItem(2);
        waitForMax(stubMax(TOKYO_LAT, TOKYO_LNG));
        assertEquals("Tokyo", title(home));
        pager.setCurrentItem(3);
        waitForMax(stubMax(SYDNEY_LAT, SYDNEY_LNG));
        assertEquals("Sydney", title(home));
        pager.setCurrentItem(4);
        idle();
        assertEquals(home.getString(R.string.txt_advertisement), title(home));
        assertEquals(View.VISIBLE, shownPage(home).findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, shownPage(home).findViewById(R.id.ll_home_weather).getVisibility());

        // Swiped past the ad onto the copy of London, the pager settles back on London, whose
        // page was dropped on the way and is made again.
        pager.setCurrentItem(5);
        settle(pager);
        assertEquals(1, pager.getCurrentItem());
        waitForMax(londonMax);
        assertEquals("London", title(home));

        // Set without a swipe onto the copy of the ad before London, it goes to the ad.
        pager.setCurrentItem(0, false);
        idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(home.getString(R.string.txt_advertisement), title(home));

        // One place and the ad wrap the same way; the ad alone is one page.
        Address ad = new Address(home.getString(R.string.txt_advertisement), true);
        assertEquals(4, new AdapterPagerWeather(home.getSupportFragmentManager(),
                new ArrayList<>(Arrays.asList(place("London", LONDON_LAT, LONDON_LNG), ad))).getCount());
        assertEquals(1, new AdapterPagerWeather(home.getSupportFragmentManager(),
                new ArrayList<>(Arrays.asList(ad))).getCount());
    }

    /** Puts under London a forecast whose max is 200 F, received minutesAgo. */
    private void cacheLondon(int minutesAgo) throws Exception {
        JsonObject json = JsonParser.parseString(stubJson(LONDON_LAT, LONDON_LNG)).getAsJsonObject();
        json.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject().addProperty("temperatureMax", 200);
        WeatherEntity entity = Utils.parseJsonData(json.toString());
        long then = System.currentTimeMillis() - minutesAgo * 60_000L;
        entity.setUpdatedTime(then);
        WeatherUpdate update = new WeatherUpdate();
        update.setWeatherData(entity);
        update.setTime(then);
        DataCache.getInstance().push("London", update);
    }

    private void showLondonAgain() {
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        idle();
        pager.setCurrentItem(1);
        idle();
    }

    @Test
    public void weatherIsCachedThirtyMinutesPullRefreshesAndOfflineOnlyToasts() throws Exception {
        String londonMax = stubMax(LONDON_LAT, LONDON_LNG);
        waitForMax(londonMax);
        HomeFragment london = (HomeFragment) ((AdapterPagerWeather) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getItem(1);

        // Within 30 minutes the page is drawn from the cache, without asking the server.
        cacheLondon(29);
        showLondonAgain();
        waitForMax("200");

        // A pull asks the server again.
        london.onRefresh();
        View page = waitForMax(londonMax);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout);
        assertFalse(swipe.isRefreshing());

        // Older than 30 minutes, showing the page asks the server again. The shown max is
        // cleared first, so only the server's answer can put it back.
        cacheLondon(31);
        ((TextView) page.findViewById(R.id.tvMaxTemperature)).setText("");
        showLondonAgain();
        waitForMax(londonMax);

        // Offline, a pull shows a toast and sends nothing: the page keeps the cached 200.
        cacheLondon(29);
        showLondonAgain();
        waitForMax("200");
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        london.onRefresh();
        idle();
        assertEquals(home.getString(R.string.network), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        Thread.sleep(300);
        idle();
        assertEquals("200", text(page, R.id.tvMaxTemperature));

        // Online but no server answering: a toast, the spinner stops, the page keeps its data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("weatherlive.host", "http://127.0.0.1:1");
        london.onRefresh();
        TestSupport.waitFor("the error toast", () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        assertEquals("200", text(page, R.id.tvMaxTemperature));
    }
}
